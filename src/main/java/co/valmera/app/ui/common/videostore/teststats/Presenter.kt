/*
 * Asks for a student's stats in one test of a course and passes them to renderStats; on failure it
 * shows the error message, then offers a retry.
 */
package co.valmera.app.ui.common.videostore.teststats

import co.valmera.app.ui.base.BaseTestsPresenter
import shared.app.core.data.AppPreferences

/** Loads the student's result in a test of a course. */
class Presenter<V : StoreTestStatsView>(dataManager: AppPreferences) : BaseTestsPresenter<V>(dataManager) {

    fun fetchTestStats(courseId: Int, batchTestId: String, contentId: Int) =
        load(api().courseTestStats(courseId, batchTestId, contentId), {
            view?.showError(it.localizedMessage)
            view?.onRetry()
        }) { view?.renderStats(it) }
}
