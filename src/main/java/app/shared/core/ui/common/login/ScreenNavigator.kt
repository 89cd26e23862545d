package app.shared.core.ui.common.login

/** A login step that can go back to the previous one. */
interface ScreenNavigator {
    fun navigateBack()
}
