/*
 * Draws a batch's summary and weekly timings straight from the arguments given to newInstance,
 * with no request of its own. onViewCreated wires the two buttons and calls the host's
 * refreshOverview. loadData does the drawing but returns early while no view exists, so it only
 * has an effect after onViewCreated.
 */
package core.app.main.ui.tutor.batch.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.date.AppConstants
import app.ui.date.DateUtils2
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.Day
import co.valmera.mark.R
import shared.app.core.ui.base.BaseFragment

/**
 * A batch's first page: what it is and its weekly classes, with the ways to its timings screen and its
 * announcements. The host loads the page ([OnFragmentInteractionListener.refreshOverview]) once it is shown.
 */
class BatchOverviewFragment : BaseFragment() {

    interface OnFragmentInteractionListener {
        fun openBatchTiming()
        fun openAnnouncementsTab()
        fun refreshOverview()
        fun onDaysLoaded(itemModel: ArrayList<Day>?, isLoadMore: Boolean)
    }

    companion object {
        const val tag = "BatchOverviewFragment"

        fun newInstance(batch: BatchList?, timings: ArrayList<Timing>?) = BatchOverviewFragment().apply {
            arguments = Bundle().apply {
                putParcelable("PARAM_BATCH", batch)
                putParcelableArrayList("PARAM_TIMINGS", timings)
            }
        }

        /** "Monday, 10:00 AM - 11:00 AM · Maths · Asha Tutor" */
        fun describe(timing: Timing) = "${AppConstants.WeekDay.values()[timing.day].dayString}, " +
            "${DateUtils2.formatTime(timing.start)} - ${DateUtils2.formatTime(timing.end)} · " +
            "${timing.subjectName.orEmpty()} · ${timing.facultyName.orEmpty()}"
    }

    /**
     * Null when the activity is not a listener; the buttons and the refresh call then do nothing.
     */
    private val listener get() = activity as? OnFragmentInteractionListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_batch_overview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btn_overview_timings).setOnClickListener { listener?.openBatchTiming() }
        view.findViewById<View>(R.id.btn_overview_announcements).setOnClickListener { listener?.openAnnouncementsTab() }
        listener?.refreshOverview()
    }

    /** Shows the batch and its classes (they come with the batch). */
    override fun loadData() {
        // Checked before super.loadData, so a call before the view exists does nothing at all.
        val root = view ?: return
        super.loadData()
        val batch = requireArguments().getParcelable<BatchList>("PARAM_BATCH")
        root.findViewById<TextView>(R.id.tv_overview_batch).text =
            getString(R.string.batch_overview_x, batch?.name.orEmpty(), batch?.batchCode.orEmpty(), batch?.ownerName.orEmpty())
        val list = root.findViewById<LinearLayout>(R.id.ll_overview_timings)
        // Cleared first, so running loadData again does not add a second copy of each timing.
        list.removeAllViews()
        // A missing timings list counts as empty. Each row comes from describe, which indexes
        // WeekDay.values() with timing.day, so day must be a valid index starting at 0.
        requireArguments().getParcelableArrayList<Timing>("PARAM_TIMINGS").orEmpty().forEach {
            list.addView(TextView(requireContext()).apply { text = describe(it) })
        }
        // The no-timings text shows exactly when no row was added.
        root.findViewById<View>(R.id.tv_overview_no_timings).visibility = if (list.childCount == 0) View.VISIBLE else View.GONE
    }
}
