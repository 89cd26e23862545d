package co.valmera.app.ui.shared.profile.batches

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.shared.profile.tabs.ProfileTabItem
import co.valmera.app.ui.shared.profile.tabs.ProfileTabItem.Companion.withArguments
import co.valmera.app.ui.shared.profile.tabs.ProfileTabRows
import co.valmera.mark.R
import com.google.gson.JsonObject

/**
 * The profile tab listing the user's batches, the batch the profile was opened from first. The host's
 * add button (onFabClick) adds the user to another of the tutor's batches; with none left the host is
 * asked to hide it.
 */
class BatchesTabFragment : ProfileTabItem() {

    /** Implemented by the screens that show this tab. */
    interface BatchesTabListener {
        /** true hides the host's add button (nothing to add), false lets it show. */
        fun setFabVisible(visible: Boolean) {}
    }

    private var others: List<ProfileTabRows.Row> = ArrayList()

    override fun fetch() {
        call(api().rows(metaData.userId, tab.tabName.orEmpty().lowercase())) { show(it.data) }
    }

    private fun show(data: ProfileTabRows?) {
        val opened = arguments?.getString(ARG_OPENED_BATCH_CODE)
        showItems(data?.rows.orEmpty().sortedByDescending { it.code != null && it.code == opened })
        others = data?.others.orEmpty()
        (activity as? BatchesTabListener)?.setFabVisible(others.isEmpty())
    }

    fun onFabClick() {
        if (others.isEmpty()) return
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.add_to_batch)
            .setItems(others.map { it.title }.toTypedArray()) { _, which ->
                call(api().addToBatch(metaData.userId, JsonObject().apply { addProperty("batchId", others[which].id) })) { show(it.data) }
            }
            .show()
    }

    companion object {
        private const val ARG_OPENED_BATCH_CODE = "ARG_OPENED_BATCH_CODE"

        fun newInstance(metaData: MetaData, tab: Tab, openedBatchCode: String? = null) = BatchesTabFragment()
            .withArguments(metaData, tab, Bundle().apply { putString(ARG_OPENED_BATCH_CODE, openedBatchCode) })
    }
}
