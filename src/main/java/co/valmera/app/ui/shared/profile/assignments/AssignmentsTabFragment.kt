/*
 * Shows the user's assignments as a profile tab using only ProfileTabItem's default load, which
 * fetches the rows the backend gives for this tab's lowercased name.
 */
package co.valmera.app.ui.shared.profile.assignments

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.shared.profile.tabs.ProfileTabItem
import co.valmera.app.ui.shared.profile.tabs.ProfileTabItem.Companion.withArguments

/** The profile tab listing the user's assignments. */
class AssignmentsTabFragment : ProfileTabItem() {
    companion object {
        /**
         * Both arguments are required, because ProfileTabItem reads them with non-null assertions.
         */
        fun newInstance(metaData: MetaData, tab: Tab) = AssignmentsTabFragment().withArguments(metaData, tab)
    }
}
