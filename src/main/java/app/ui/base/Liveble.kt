package app.ui.base

/** A screen's loading flag: its view model sets it while a request of the screen runs. */
class Liveble {
    var isLoading: Boolean = false
}
