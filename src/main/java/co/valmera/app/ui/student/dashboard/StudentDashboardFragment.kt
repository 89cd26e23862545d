package co.valmera.app.ui.student.dashboard

import co.valmera.app.ui.base.HomeListFragment

/** The home page of reports: the user's figures (a tutor's batches, students, tests; a student's batches, tests, classes). */
class StudentDashboardFragment : HomeListFragment() {

    override val listName = "dashboard"

    /** The figures are fetched again each time the page is shown. */
    fun onTabSelected() = refreshList()

    companion object {
        fun newInstance() = StudentDashboardFragment()
    }
}
