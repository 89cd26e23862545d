package co.valmera.app.data.network

import java.io.IOException

/** A request the backend refused; the message is the one the backend gave. */
class ApiException(val code: Int, message: String) : IOException(message)
