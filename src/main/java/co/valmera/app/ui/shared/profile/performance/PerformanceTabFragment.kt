/*
 * Lists the user's test results using only ProfileTabItem's default fetch, which asks the backend
 * for the rows of this tab's lowercased name.
 */
package co.valmera.app.ui.shared.profile.performance

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.shared.profile.tabs.ProfileTabItem
import co.valmera.app.ui.shared.profile.tabs.ProfileTabItem.Companion.withArguments

/** The profile tab listing the user's test results. */
class PerformanceTabFragment : ProfileTabItem() {
    companion object {
        fun newInstance(metaData: MetaData, tab: Tab) = PerformanceTabFragment().withArguments(metaData, tab)
    }
}
