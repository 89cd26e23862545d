package co.valmera.app.ui.shared.widgets.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** The pages of a tabbed screen, each with its title. */
class ProfilePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String?>()

    fun addFragment(fragment: Fragment?, title: String?) {
        fragments.add(fragment!!)
        titles.add(title)
    }

    /** Adds a page's title alone; its fragment follows, in the same order, with [addFragment]. */
    fun addTitle(title: String?) {
        titles.add(title)
    }

    fun addFragment(fragment: Fragment?) {
        fragments.add(fragment!!)
    }

    /** The position of the page with this title, or -1. */
    fun getPositionByTitle(title: String?): Int = titles.indexOf(title)

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence? = titles[position]

    companion object {
        /** The page a ViewPager already holds at this position (after a re-creation), or null. */
        @JvmStatic
        fun findFragment(fm: FragmentManager, viewPagerId: Int, position: Int): Fragment? =
            fm.findFragmentByTag("android:switcher:$viewPagerId:$position")
    }
}
