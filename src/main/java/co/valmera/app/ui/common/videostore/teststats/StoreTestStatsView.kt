package co.valmera.app.ui.common.videostore.teststats

import co.valmera.app.data.model.tests.student.StudentTestStatsv2

/** A course test's result screen, as its presenter sees it. */
interface StoreTestStatsView {
    fun renderStats(studentTestStats: StudentTestStatsv2)

    /** Offers to load the result again. */
    fun onRetry()
    fun showError(message: String?)
}
