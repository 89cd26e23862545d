package co.valmera.app.ui.tutor.batchdetails.homework

import android.content.Intent
import android.os.Bundle
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.batch.overview.BatchItem
import co.valmera.app.data.network.api.BatchApi
import co.valmera.app.ui.student.batchdetails.homework.StudentHomeworkDetailActivity
import co.valmera.app.ui.student.batchdetails.tabs.BatchTabListFragment
import co.valmera.mark.R

/** A batch's homework, each with its due date; the host hears when the list is loading. */
class HomeworkFragment : BatchTabListFragment<BatchItem>() {

    /** The batch screen of a student or parent. */
    interface OnFragmentInteractionListener {
        fun isHomeworkPageSelected(): Boolean
        fun onItemUpdated(position: Int, successStatus: Boolean)
        fun onLoadingChanged(isLoading: Boolean)
    }

    /** The course screen, which only needs to know the page. */
    interface HomeworkListener

    companion object {
        const val TAG = "HomeworkFragment"

        /** The homework of the batch; the student's id and model are for a tutor's view of one student (-1, null: all). */
        fun newInstance(batchCode: String?, batchId: Int, studentId: Int, student: StudentBaseModel?) = HomeworkFragment().apply {
            arguments = Bundle().apply { putString("PARAM_BATCH_CODE", batchCode); putInt("PARAM_BATCH_ID", batchId) }
        }
    }

    override fun request(api: BatchApi) = api.homework(requireArguments().getString("PARAM_BATCH_CODE").orEmpty())

    override fun loadData() {
        (activity as? OnFragmentInteractionListener)?.onLoadingChanged(true)
        super.loadData()
    }

    override fun onListLoaded() {
        (activity as? OnFragmentInteractionListener)?.onLoadingChanged(false)
    }

    override fun rowText(item: BatchItem) = getString(R.string.batch_item_due, item.title, item.date)

    /** A homework opens its details. */
    override fun onItemClicked(item: BatchItem) {
        startActivity(Intent(requireContext(), StudentHomeworkDetailActivity::class.java)
            .putExtra("PARAM_HOMEWORK_ID", item.id)
            .putExtra("PARAM_BATCH_ID", requireArguments().getInt("PARAM_BATCH_ID")))
    }
}
