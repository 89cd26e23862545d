package app.shared.core.data.network.config

/** The web address the app's links start with (the store's deep links carry their filters after it). */
object DeepLinkConfig {
    fun getBaseUrl() = "https://valmera.app/store/courses"
}
