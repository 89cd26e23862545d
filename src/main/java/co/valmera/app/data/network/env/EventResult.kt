package co.valmera.app.data.network.env

/** The outcome of a build-info action, with the purpose it was started for. */
class EventResult(private val purpose: String, private val successful: Boolean) {
    fun purpose() = purpose
    fun isSuccessful() = successful
}
