/*
 * Lists attendance through BatchTabListFragment: request supplies the batch code and the optional
 * student's id, rowText formats each class, and onListLoaded writes a header counting present
 * ones. A pull to refresh goes to the listener when one is set. The default refreshAttendance
 * reloads each StudentAttendanceFragment held directly by the host activity's fragment manager. A
 * tapped class opens a PostFeedbackFragment sheet, and a posted rating reloads this page.
 */
package co.valmera.app.ui.student.attendance

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import co.valmera.app.data.model.attendance.StudentAttendance
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.network.api.BatchApi
import co.valmera.app.ui.student.attendance.feedback.PostFeedbackFragment
import co.valmera.app.ui.student.batchdetails.tabs.BatchTabListFragment
import co.valmera.mark.R
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * A student's attendance in a batch, newest class first: the given student's (a tutor's view) or, without
 * one, the user's own (a parent sees the child's). The student taps a class to rate it and write feedback.
 * Pulling to refresh asks the host ([AttendanceListener.refreshAttendance]), which reloads it.
 */
class StudentAttendanceFragment : BatchTabListFragment<StudentAttendance>() {

    interface AttendanceListener {
        /**
         * Feeds the header's "since" variant; a null or empty date uses the plain count.
         */
        fun getBatchCreatedDate(): String?

        /** Reloads the attendance pages the host shows. */
        fun refreshAttendance() {
            (this as? FragmentActivity)?.supportFragmentManager?.fragments
                ?.filterIsInstance<StudentAttendanceFragment>()?.forEach { it.reloadAttendance() }
        }
    }

    companion object {
        const val TAG = "StudentAttendanceFragment"

        @JvmStatic
        fun newInstance(batchCode: String?, batchId: Int, student: StudentBaseModel?) = StudentAttendanceFragment().apply {
            // These keys are read back by request and student(), and nothing else ties the two
            // sides together, so the names must match.
            arguments = Bundle().apply {
                putString("PARAM_BATCH_CODE", batchCode)
                putInt("PARAM_BATCH_ID", batchId)
                putParcelable("PARAM_STUDENT", student)
            }
        }
    }

    private var attendanceListener: AttendanceListener? = null

    fun setAttendanceListener(listener: AttendanceListener?) {
        attendanceListener = listener
    }

    /**
     * Public so the listener's default refreshAttendance can reload the pages it finds.
     */
    fun reloadAttendance() = refresh()

    private fun student() = requireArguments().getParcelable<StudentBaseModel>("PARAM_STUDENT")

    override fun request(api: BatchApi) =
        api.attendance(requireArguments().getString("PARAM_BATCH_CODE").orEmpty(), student()?.id)

    override fun onPulledToRefresh() {
        // reloadAttendance runs only when no listener is set, since refreshAttendance returns
        // Unit, never null.
        attendanceListener?.refreshAttendance() ?: reloadAttendance()
    }

    override fun onListLoaded() {
        val since = attendanceListener?.getBatchCreatedDate()
        // For example, 7 of 10 classes with isPresent 1 give attended_x_of_y with 7 and 10, plus
        // the date when the host gives one.
        val attended = items.count { it.isPresent == 1 }
        setHeader(if (since.isNullOrEmpty()) getString(R.string.attended_x_of_y, attended, items.size)
        else getString(R.string.attended_x_of_y_since, attended, items.size, since))
    }

    override fun rowText(item: StudentAttendance): String {
        val status = getString(if (item.isPresent == 1) R.string.attendance_present else R.string.attendance_absent)
        // A rating above 0 is appended right after the topic name; 0 or less adds nothing.
        val rating = if (item.rating > 0) getString(R.string.attendance_rated_x, item.rating) else ""
        return "${item.date} · $status · ${item.topicName.orEmpty()}$rating"
    }

    /** Only the student rates a class (not the tutor or a parent looking at it). */
    override fun onItemClicked(item: StudentAttendance) {
        // Returns when a student argument is present or the user type is not 1.
        if (student() != null || getActivityComponent().dataManager().userType != 1) return
        val sheet = PostFeedbackFragment.newInstance(item, item.isPresent == 1)
        // The callback keeps this sheet, so postFeedback can dismiss it only once the server
        // accepts.
        sheet.setFeedbackListener { rating, feedback -> postFeedback(sheet, item, rating, feedback) }
        sheet.show(childFragmentManager, PostFeedbackFragment.TAG)
    }

    private fun postFeedback(sheet: PostFeedbackFragment, item: StudentAttendance, rating: Int, feedback: String) {
        val body = JsonObject().apply {
            addProperty("rating", rating)
            addProperty("feedback", feedback)
        }
        // On failure the sheet stays open and only the error is shown.
        getActivityComponent().dataManager().api(BatchApi::class.java).postFeedback(item.id, body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                sheet.dismiss()
                showToast(R.string.feedback_submitted)
                // Reloads this page alone, unlike a pull to refresh with a listener set.
                reloadAttendance()
            }, { handleError(it.localizedMessage) })
    }
}
