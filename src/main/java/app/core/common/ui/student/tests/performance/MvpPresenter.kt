package app.core.common.ui.student.tests.performance

import app.ui.date.DateUtils2
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.student.Organization
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import co.valmera.app.ui.base.BaseTestsPresenter
import shared.app.core.data.AppPreferences

/** A student's result in a batch test: loads it, starts a reattempt, formats the test's times. */
class MvpPresenter<V : MvpView>(dataManager: AppPreferences) : BaseTestsPresenter<V>(dataManager) {

    private var stats: StudentTestStatsv2? = null

    fun attachView(view: V) = onAttach(view)

    /** Loads the result; when it can't be had, the student is told and taken back. */
    fun fetchTestStats(batchTestId: Int, batchCode: String?) {
        view?.showLoading()
        load(api().myStats(batchTestId, batchCode), {
            view?.hideLoading()
            view?.getBaseActivity()?.showToast(it.localizedMessage)
            view?.onNavigateBack()
        }) {
            stats = it
            view?.hideLoading()
            view?.showTestStats(it)
        }
    }

    /** Fetches how the test opens, then hands it to the view. */
    fun startTest(model: TestBaseModel) =
        load(api().testLink(model.batchTestId), { view?.getBaseActivity()?.showError(it.localizedMessage) }) {
            view?.openTest(it, model)
        }

    /** True when the loaded result says no attempt is left (all used, or the test has ended). */
    fun shouldResetAttempts() = stats?.attemptsLeft == 0

    /** The organisation for the score card (from the loaded result). */
    fun getOrganization(): Organization = stats?.organization ?: Organization()

    /** "10:00 AM" of a test time from the backend. */
    fun formatTimeOnly(time: String?): String = DateUtils2.formatDate(time, SERVER_DATE, "hh:mm a").orEmpty()

    /** "10:00 AM, 05 Jan 2026" of a test time from the backend. */
    fun formatDateTime(time: String?): String = DateUtils2.formatDate(time, SERVER_DATE, "hh:mm a, dd MMM yyyy").orEmpty()

    companion object {
        /** The backend's times: R.string.date_format_Z_gmt. */
        const val SERVER_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    }
}
