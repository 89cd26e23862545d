/*
 * Shows a test's results to the tutor: the name, how many students appeared, the average and
 * highest marks, and one row per student sorted by rank. The stats come from the fragment's
 * arguments or, when those hold none, from the host activity. The host must implement
 * OnStatsActionListener, and the refresh and edit-marks buttons hand their work to it.
 */
package co.valmera.app.ui.tutor.testdetails.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.date.AppConstants
import co.valmera.app.data.model.base.TestBaseModel
import co.valmera.app.data.model.tests.stats.BatchStats
import co.valmera.mark.R
import shared.app.core.ui.base.BaseFragment
import java.util.Locale

/**
 * A test's results for the tutor, read from the screen's stats: how many appeared, the average and the
 * highest marks, and each student's marks and rank. Refresh loads them again; an offline test's marks
 * can be edited.
 */
class TestStatsFragment : BaseFragment() {

    /** The screen that holds the stats. */
    interface OnStatsActionListener {
        fun getBatchStats(): BatchStats?
        fun onTestRefresh()
        fun onStatsReload()
        fun onShowEditMarks()
    }

    /**
     * This cast throws if the host activity does not implement the interface. It is evaluated on
     * each use, so it only works while the fragment is attached.
     */
    private val listener get() = requireActivity() as OnStatsActionListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_test_stats, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val test = requireArguments().getParcelable<TestBaseModel>(ARG_TEST)!!
        // Stats passed as an argument take priority over the host's stats. If neither exists, the
        // method returns early, leaving the test name unset and neither button wired.
        val stats = requireArguments().getParcelable<BatchStats>(ARG_STATS) ?: listener.getBatchStats() ?: return
        view.findViewById<TextView>(R.id.tv_stats_test_name).text = test.testName
        view.findViewById<TextView>(R.id.tv_stats_appeared).text =
            getString(R.string.tests_appeared_x_of_y, stats.appearedStudents, stats.totalStudents)
        // The summary is hidden when nobody appeared (for example "0 of 30"). The average and
        // highest texts are still filled in.
        view.findViewById<View>(R.id.ll_stats_summary).visibility = if (stats.appearedStudents > 0) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.tv_stats_average).text = getString(R.string.tests_average_x, marks(stats.averageMarks, stats.maxMarks))
        view.findViewById<TextView>(R.id.tv_stats_highest).text = getString(R.string.tests_highest_x, marks(stats.highestMarks, stats.maxMarks))
        val rows = view.findViewById<LinearLayout>(R.id.ll_stats_students)
        // A rank of 0 sorts last because it becomes Int.MAX_VALUE, so ranks 2, 0, 1 show as 1, 2,
        // 0. sortedBy is stable, so equal ranks keep the order they arrived in.
        stats.students.sortedBy { if (it.rank == 0) Int.MAX_VALUE else it.rank }.forEach {
            rows.addView(TextView(requireContext()).apply {
                // A student with null marks shows as absent, with no rank.
                text = if (it.marks == null) getString(R.string.tests_student_absent, it.studentName)
                else getString(R.string.tests_student_rank_marks, it.rank, it.studentName, marks(it.marks, stats.maxMarks))
            })
        }
        view.findViewById<View>(R.id.btn_stats_refresh).setOnClickListener { listener.onTestRefresh() }
        view.findViewById<View>(R.id.btn_stats_edit_marks).apply {
            // The edit-marks button is shown only for offline tests.
            visibility = if (test.testType == AppConstants.TestType.Offline.value) View.VISIBLE else View.GONE
            setOnClickListener { listener.onShowEditMarks() }
        }
    }

    /**
     * A null value shows as "-", and a null max counts as 0. Locale.US keeps the decimal point a
     * dot, so 7.5 of 10 gives "7.50 / 10.00".
     */
    private fun marks(value: Double?, max: Double?) =
        if (value == null) "-" else String.format(Locale.US, "%.2f / %.2f", value, max ?: 0.0)

    companion object {
        const val TAG = "TestStatsFragment"
        private const val ARG_STATS = "stats"
        private const val ARG_TEST = "test"

        /** [stats] null: the screen's own stats are shown. */
        @JvmStatic
        fun newInstance(stats: BatchStats?, test: TestBaseModel, isOnline: Boolean) = TestStatsFragment().apply {
            arguments = Bundle().apply {
                // A null stats value is stored as null, so onViewCreated falls back to the host's
                // stats.
                putParcelable(ARG_STATS, stats)
                putParcelable(ARG_TEST, test)
            }
        }
    }
}
