package co.valmera.app.data.model.base

/** Superclass of the server's JSON responses. */
open class BaseResponseModel
