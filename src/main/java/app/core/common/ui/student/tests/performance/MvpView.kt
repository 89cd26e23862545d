package app.core.common.ui.student.tests.performance

import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.student.TestLinkModel
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import co.valmera.app.ui.base.BaseActivity

/** A student's test result screen, as its presenter sees it. */
interface MvpView {
    fun showTestStats(testStats: StudentTestStatsv2)

    /** The batch's results, for a screen that shows them (a student's result screen does not). */
    fun showBatchStats(batchStats: BatchStats, isUserEnrolledInBatch: Boolean)

    /** Opens the test the student is to attempt again. */
    fun openTest(requestedTestLink: TestLinkModel.TestLink, model: TestBaseModel)
    fun onNavigateBack()
    fun showLoading()
    fun hideLoading()
    fun getBaseActivity(): BaseActivity
}
