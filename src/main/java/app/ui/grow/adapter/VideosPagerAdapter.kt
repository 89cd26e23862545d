/*
 * Builds one GrowListFragment for each tab name. setTabs replaces the whole tab list and makes the
 * pager rebuild its pages; until it is called, the count is zero and no page exists.
 */
package app.ui.grow.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.ui.grow.fragment.GrowListFragment

/** The grow videos hub's pages, one list per tab (GrowVideosViewModel's tab names). */
class VideosPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    private var tabs: List<String> = emptyList()

    fun setTabs(tabs: List<String>) {
        this.tabs = tabs
        notifyDataSetChanged()
    }

    override fun getItemCount() = tabs.size

    override fun createFragment(position: Int): Fragment = GrowListFragment.newInstance(tabs[position])
}
