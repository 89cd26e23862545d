package co.valmera.app.ui.base

/** The state of a request whose result a screen observes. */
enum class ResourceStatus {
    LOADING, SUCCESS, ERROR
}
