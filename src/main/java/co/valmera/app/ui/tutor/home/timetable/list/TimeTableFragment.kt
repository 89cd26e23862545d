package co.valmera.app.ui.tutor.home.timetable.list

import co.valmera.app.ui.base.HomeListFragment

/** The home page of the week's classes of the user's batches (a parent's: the child's). */
class TimeTableFragment : HomeListFragment() {

    /** Implemented by the home screens that show this page. */
    interface Listener

    override val listName = "timetable"

    companion object {
        fun newInstance() = TimeTableFragment()
    }
}
