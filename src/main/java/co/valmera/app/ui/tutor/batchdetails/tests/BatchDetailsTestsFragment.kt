package co.valmera.app.ui.tutor.batchdetails.tests

import android.os.Bundle
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.overview.BatchItem
import co.valmera.app.data.network.api.BatchApi
import co.valmera.app.ui.student.batchdetails.tabs.BatchTabListFragment
import co.valmera.mark.R

/** A batch's tests with their dates; the host hears of refreshes and of an empty list. */
class BatchDetailsTestsFragment : BatchTabListFragment<BatchItem>() {

    interface OnFragmentInteractionListener {
        fun onRefreshStart()
        fun onDataCleared()
        fun onEmptyState()
        fun onRetry()
    }

    companion object {
        const val TAG = "BatchDetailsTestsFragment"

        /** The batch's tests; a co-owner's settings (null for others) are not needed to list them. */
        @JvmStatic
        fun newInstance(batch: BatchList?, coownerSettings: BatchCoownerSettings?) = BatchDetailsTestsFragment().apply {
            arguments = Bundle().apply { putString("PARAM_BATCH_CODE", batch?.batchCode) }
        }
    }

    override fun request(api: BatchApi) = api.tests(requireArguments().getString("PARAM_BATCH_CODE").orEmpty())

    override fun onPulledToRefresh() {
        (activity as? OnFragmentInteractionListener)?.onRefreshStart()
        super.onPulledToRefresh()
    }

    override fun onListLoaded() {
        if (items.isEmpty()) (activity as? OnFragmentInteractionListener)?.onEmptyState()
    }

    override fun rowText(item: BatchItem) = getString(R.string.batch_item_on, item.title, item.date)
}
