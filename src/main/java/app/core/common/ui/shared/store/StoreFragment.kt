package app.core.common.ui.shared.store

import android.content.Intent
import android.os.Bundle
import co.valmera.app.data.model.tabs.HomeRow
import co.valmera.app.ui.base.HomeListFragment
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity

/** The home page of the store: the organisation's published courses (those matching the tab's query), with their prices. */
open class StoreFragment : HomeListFragment() {

    override val listName = "store"

    override val query: String get() = arguments?.getString(ARG_QUERY).orEmpty()

    /** A course opens its course page. */
    override fun onRowClicked(row: HomeRow) {
        val courseId = row.id?.toIntOrNull() ?: return
        startActivity(Intent(requireContext(), OnlineBatchDetailActivity::class.java)
            .putExtra("PARAM_COURSE_NAME", row.title)
            .putExtra("PARAM_COURSE_ID", courseId))
    }

    companion object {
        const val ARG_QUERY = "ARG_QUERY"

        /** [showToolbar] is kept for the callers: the page is always shown inside its home. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(query: String?, showToolbar: Boolean) = StoreFragment().apply { arguments = Bundle().apply { putString(ARG_QUERY, query) } }
    }
}
