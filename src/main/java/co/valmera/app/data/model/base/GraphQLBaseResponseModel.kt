package co.valmera.app.data.model.base

/** Superclass of the responses of the server's GraphQL calls. */
open class GraphQLBaseResponseModel
