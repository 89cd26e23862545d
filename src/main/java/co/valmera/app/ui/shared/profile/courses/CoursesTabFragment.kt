/*
 * Shows the user's courses using only ProfileTabItem's default load: it requests the rows for this
 * tab's lowercased name and lists each row's text.
 */
package co.valmera.app.ui.shared.profile.courses

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.shared.profile.tabs.ProfileTabItem
import co.valmera.app.ui.shared.profile.tabs.ProfileTabItem.Companion.withArguments

/** The profile tab listing the user's courses. */
class CoursesTabFragment : ProfileTabItem() {
    companion object {
        fun newInstance(metaData: MetaData, tab: Tab) = CoursesTabFragment().withArguments(metaData, tab)
    }
}
