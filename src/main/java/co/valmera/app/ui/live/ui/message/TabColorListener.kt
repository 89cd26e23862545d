/*
 * Tints each tab's icon with the selected or unselected color as MessageActivity's tabs change,
 * and sets the window's soft-input mode on every selection. Reselecting a tab does nothing.
 */
package co.valmera.app.ui.live.ui.message

import android.graphics.PorterDuff
import android.view.WindowManager
import com.google.android.material.tabs.TabLayout

class TabColorListener(val unselectedColor: Int, val selectedColor: Int, val activity: MessageActivity) : TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab?) {}

    override fun onTabSelected(tab: TabLayout.Tab) {
        val position = tab.position
        tab.icon?.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN)
        // Position 1 is the Room page, which gets ALWAYS_HIDDEN; every other tab gets HIDDEN.
        if (position == 1) {
            activity.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        } else {
            activity.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        tab.icon?.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN)
    }
}
