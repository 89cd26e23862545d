package co.valmera.common.ui.tests.performance

import co.valmera.app.data.model.tests.stats.BatchStats

/** A test's results screen for the tutor, as its presenter sees it. */
interface TestView {
    fun onStatsLoaded(stats: BatchStats)
    fun onStatsError()

    /** The delete is about to be sent (for the screen's analytics). */
    fun onDeleteTest()
    fun onTestDeleted()

    /** Marks are about to be sent for a test that already had some (edit) or had none (upload). */
    fun onEditOfflineMarks()
    fun onUploadOfflineMarks()
    fun onMarksUploaded(fromSMS: Boolean)

    /** Whether the user may change the test: its batch's owner, or a co-owner allowed to manage tests. */
    fun hasFacultyAccess(): Boolean

    /** Whether the batch's owner may use paid features; when not, the user is told and false comes back. */
    fun checkPremiumAccess(): Boolean
    fun showError(message: String?)
}
