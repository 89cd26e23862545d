package app.core.common.ui.guardian.batches.list

import android.os.Bundle
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.base.HomeListFragment
import shared.app.core.utils.DeeplinkNavigator

/**
 * The home page of the user's batches (a parent's: the child's), each opening its details. Opened for a
 * notification, it first opens the notified batch on the notified tab.
 */
class BatchesFragment : HomeListFragment() {

    /** Implemented by the home screens that show this page. */
    interface Listener

    override val listName = "batches"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val batchCode = arguments?.getString(ARG_BATCH_CODE)
        if (savedInstanceState == null && !batchCode.isNullOrEmpty()) {
            DeeplinkNavigator.navigate(requireActivity(),
                DeeplinkModel("SCREEN_BATCH_DETAILS", batchCode, arguments?.getString(ARG_TAB_NAME)), null)
        }
    }

    fun onRefreshClicked() = refreshList()

    companion object {
        private const val ARG_BATCH_CODE = "ARG_BATCH_CODE"
        private const val ARG_TAB_NAME = "ARG_TAB_NAME"

        fun newInstance(batchCode: String?, tabName: String?) = BatchesFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_BATCH_CODE, batchCode)
                putString(ARG_TAB_NAME, tabName)
            }
        }
    }
}
