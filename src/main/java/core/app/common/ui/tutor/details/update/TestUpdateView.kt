package core.app.common.ui.tutor.details.update

/** The test-editing screen, as its presenter sees it. */
interface TestUpdateView {
    /** Logs the screen (when the presenter is attached). */
    fun trackScreen()

    /** The test is saved; [testTime] is its new time (in the app's date format). */
    fun finishWithResult(testTime: String?)
    fun showLoading()
    fun hideLoading()
    fun showError(message: String?)
}
