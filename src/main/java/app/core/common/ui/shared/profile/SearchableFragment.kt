/*
 * Fetches the tab list for the user id in its arguments and builds one pager page per tab.
 * onViewCreated fetches if isDataLoaded is already set, and loadData fetches if the view exists.
 * Each page loads its own data the first time it is shown, and the search text from the arguments
 * picks the starting tab.
 */
package app.core.common.ui.shared.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.ui.date.AppConstants.ProfileTabType
import co.valmera.app.data.model.studentprofile.TabsResponseModel
import co.valmera.app.data.network.api.ProfileApi
import co.valmera.app.ui.shared.profile.assignments.AssignmentsTabFragment
import co.valmera.app.ui.shared.profile.batches.BatchesTabFragment
import co.valmera.app.ui.shared.profile.courses.CoursesTabFragment
import co.valmera.app.ui.shared.profile.info.FilterFragment
import co.valmera.app.ui.shared.profile.payments.PaymentsTabFragment
import co.valmera.app.ui.shared.profile.performance.PerformanceTabFragment
import co.valmera.app.ui.shared.widgets.adapters.ProfilePagerAdapter
import co.valmera.mark.R
import com.google.android.material.tabs.TabLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.ui.base.BaseFragment

/**
 * The home page of the user's own profile: its tabs (info, batches, courses …), one page each. The toolbar's
 * search goes to the first tab whose name holds the text; its filter shows or hides the tab strip. A pull
 * reloads the shown tab and tells the home.
 */
class SearchableFragment : BaseFragment() {

    /** Implemented by the home screens that show this page. */
    interface Listener {
        /** The page was pulled to refresh. */
        fun onPullRefresh()
    }

    /**
     * Set by showTabs and cleared by onDestroyView; while it is set, showTabs returns at once.
     */
    private var pagerAdapter: ProfilePagerAdapter? = null
    private var pager: ViewPager? = null
    private var tabStrip: TabLayout? = null
    private var swipe: SwipeRefreshLayout? = null
    /**
     * Disposed with the view, so an answer is not delivered to a pager that is gone.
     */
    private var tabsRequest: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_searchable, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pager = view.findViewById(R.id.vp_searchable)
        tabStrip = view.findViewById(R.id.tl_searchable)
        swipe = view.findViewById<SwipeRefreshLayout>(R.id.srl_searchable).apply {
            // The home is told first, then only the shown tab reloads; the spinner is hidden at
            // once, not when the reload ends.
            setOnRefreshListener {
                (activity as? Listener)?.onPullRefresh()
                currentTab()?.refresh()
                isRefreshing = false
            }
        }
        if (isDataLoaded) fetch()
    }

    override fun onDestroyView() {
        tabsRequest?.dispose()
        // Cleared so that a new view builds its tabs again instead of being skipped by showTabs.
        pagerAdapter = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        if (!isDataLoaded) loadData()
    }

    override fun loadData() {
        super.loadData()
        if (view != null) fetch()
    }

    private fun fetch() {
        // The answer arrives on the main thread; a missing data field is ignored, and a failure
        // goes to handleError with its message.
        tabsRequest = activityComponent.dataManager().api(ProfileApi::class.java).tabs(requireArguments().getInt(ARG_USER_ID))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ it.data?.let(::showTabs) }, { handleError(it.localizedMessage) })
    }

    private fun showTabs(profile: TabsResponseModel.TabsResponse) {
        if (pagerAdapter != null) return
        val adapter = ProfilePagerAdapter(childFragmentManager)
        for (tab in profile.tabs) {
            // ProfilePagerAdapter.findFragment is asked first, with the pager id and this tab's
            // index (the count added so far), so a page the child fragment manager still holds is
            // reused. Otherwise the upper-cased tab name picks the page type, and any other name
            // gets a batches tab.
            adapter.addFragment(ProfilePagerAdapter.findFragment(childFragmentManager, R.id.vp_searchable, adapter.count) ?: when (tab.tabName?.uppercase()) {
                ProfileTabType.INFO.value -> FilterFragment.newInstance(profile.metaData, tab)
                ProfileTabType.COURSES.value -> CoursesTabFragment.newInstance(profile.metaData, tab)
                ProfileTabType.PERFORMANCE.value -> PerformanceTabFragment.newInstance(profile.metaData, tab)
                ProfileTabType.PAYMENTS.value -> PaymentsTabFragment.newInstance(profile.metaData, tab)
                ProfileTabType.ASSIGNMENTS.value -> AssignmentsTabFragment.newInstance(profile.metaData, tab)
                else -> BatchesTabFragment.newInstance(profile.metaData, tab)
            }, tab.tabName)
        }
        pagerAdapter = adapter
        pager?.adapter = adapter
        // Keeps every page alive once built, so switching tabs does not destroy a page and its
        // loaded data.
        pager?.offscreenPageLimit = adapter.count
        tabStrip?.setupWithViewPager(pager)
        pager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // A page loads only the first time it is selected.
                currentTab()?.run { if (!isDataLoaded) loadData() }
            }
        })
        // The starting page gets no onPageSelected call, so it loads here.
        currentTab()?.loadData()
        // Runs after the adapter is set, because search returns early without one. Example: with
        // tabs Info, Courses, Performance, the query "perf" selects index 2, and onPageSelected
        // then loads that page.
        search(requireArguments().getString(ARG_QUERY).orEmpty())
    }

    /**
     * Null before the tabs exist or when the page is not a BaseFragment.
     */
    private fun currentTab(): BaseFragment? = pager?.let { pagerAdapter?.getItem(it.currentItem) as? BaseFragment }

    /** Shows the first tab whose name holds the text. */
    fun search(name: String) {
        val adapter = pagerAdapter ?: return
        // A blank text changes nothing. Otherwise the trimmed text is matched case-insensitively
        // inside each title; the first match wins, and no match leaves the pager where it is.
        if (name.isBlank()) return
        (0 until adapter.count).firstOrNull { adapter.getPageTitle(it).toString().contains(name.trim(), ignoreCase = true) }
            ?.let { pager?.currentItem = it }
    }

    /** Shows (expand) or hides the strip of the profile's tabs. */
    fun toggleFilter(expand: Boolean) {
        tabStrip?.visibility = if (expand) View.VISIBLE else View.GONE
    }

    fun setSwipeEnabled(state: Boolean) {
        swipe?.isEnabled = state
    }

    companion object {
        private const val ARG_USER_ID = "ARG_USER_ID"
        private const val ARG_QUERY = "ARG_QUERY"

        fun newInstance(userId: Int, query: String) = SearchableFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_USER_ID, userId)
                putString(ARG_QUERY, query)
            }
        }
    }
}
