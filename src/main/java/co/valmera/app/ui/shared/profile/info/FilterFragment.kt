/*
 * Turns each Info section into one list row: its display name, then one "name: value" line per
 * sub-section. The rows and the sections list are refilled together, so a row position indexes its
 * section when tapped. Only a RESULT_OK from the editor reloads the tab. A sub-section keyed
 * "name" also updates a host that implements InfoTabListener.
 */
package co.valmera.app.ui.shared.profile.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.ui.date.AppConstants
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.ui.common.edituserprofile.EditUserProfile
import co.valmera.app.ui.shared.profile.tabs.ProfileTabItem
import co.valmera.app.ui.shared.profile.tabs.ProfileTabItem.Companion.withArguments

/**
 * The Info tab of a profile: its sections with their values. Tapping an editable section opens the
 * section editor; a saved section is shown again, and a changed name goes to the host's header.
 */
class FilterFragment : ProfileTabItem() {

    /** Implemented by the screens that show this tab. */
    interface InfoTabListener {
        fun setUserName(name: String) {}
    }

    /**
     * Kept in the same order as the shown rows, so onRowClicked can map a position straight back
     * to its section.
     */
    private val sections = ArrayList<InfoAdapterModel>()

    override fun fetch() {
        call(api().info(metaData.userId)) { show(it.data.orEmpty()) }
    }

    private fun show(list: List<InfoAdapterModel>) {
        sections.clear()
        sections.addAll(list)
        // For example, section "Contact" with Phone=98 and Email=null becomes the row
        // "Contact\nPhone: 98\nEmail: ".
        showItems(list.map { section ->
            (listOf(section.sectionNameToShow) + section.subSections.orEmpty().map { "${it.subSectionName}: ${it.value.orEmpty()}" })
                .joinToString("\n")
        })
        // Only the first sub-section keyed "name" across all sections counts. If its value is
        // null, or the host is not an InfoTabListener, the header is left unchanged.
        list.flatMap { it.subSections.orEmpty() }.firstOrNull { it.key == "name" }?.value?.let {
            (activity as? InfoTabListener)?.setUserName(it)
        }
    }

    override fun onRowClicked(position: Int) {
        val section = sections[position]
        // A section whose isEditable is not AppConstants.YesNo.YES.value ignores the tap.
        if (section.isEditable != AppConstants.YesNo.YES.value) return
        val intent = Intent(requireContext(), EditUserProfile::class.java)
            .putExtra(EditUserProfile.PARAMS_DATA_KEY, Bundle().apply { putParcelable(EditUserProfile.PARAMS_DATA_KEY, section) })
            .putExtra(EditUserProfile.USER_ID_KEY, metaData.userId)
        @Suppress("DEPRECATION")
        startActivityForResult(intent, EDIT_SECTION_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // A cancel or any other result leaves the rows as they are.
        if (requestCode == EDIT_SECTION_REQUEST && resultCode == Activity.RESULT_OK) fetch()
    }

    companion object {
        const val EDIT_SECTION_REQUEST = 4101

        fun newInstance(metaData: MetaData, tab: Tab) = FilterFragment().withArguments(metaData, tab)
    }
}
