/*
 * Shows a student's view of one batch as a set of swipeable tabs, built only after the batch and
 * its tab-order settings have loaded. onCreate reads the batch code from the intent, injects and
 * attaches the presenter and asks it for the batch. onBatchDetailLoaded stores the batch and
 * requests the tab order, and onTabsOrderLoaded sorts that order and calls initViews, which builds
 * the toolbar, the pager and the header. The pager follows the server's active tabs when any came
 * back, and a fixed list of tabs otherwise. After the pager exists, a tab named in the intent
 * picks the starting page and, for videos, can open a video link, while child fragments call back
 * through their listener interfaces to switch tabs or open timings and announcement previews.
 */
package co.valmera.app.ui.student.batchdetails

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.ui.date.AppConstants
import shared.app.core.utils.DeeplinkNavigator
import app.ui.date.ErrorLogger
import app.ui.date.ShareUtils
import co.valmera.app.data.model.batch.list.BatchList
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.freeresources.studymaterial.StudyMaterialFragment
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment
import co.valmera.app.ui.tutor.batchTimings.BatchTimingActivity
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import co.valmera.app.ui.tutor.batchdetails.homework.HomeworkFragment
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment
import co.valmera.app.ui.tutor.batchdetails.tests.BatchDetailsTestsFragment
import co.valmera.mark.R
import shared.app.core.utils.AnalyticsTracker
import core.app.main.databinding.ActivityBatchDetailsBinding
import co.valmera.app.ui.base.ActivityComponent
import shared.app.core.ui.base.BaseFragment
import core.app.main.ui.common.live.LiveVideosFragment
import app.shared.core.ui.common.utils.decodeUrl
import app.shared.core.ui.common.utils.ViewUtils
import app.shared.core.ui.common.utils.isValid
import app.shared.core.ui.common.utils.isUrlEncoded
import app.shared.core.ui.common.utils.isValidUrl
import co.valmera.app.ui.shared.widgets.adapters.ProfilePagerAdapter
import core.app.main.ui.batch.details.BatchDetailsPresenter
import core.app.main.ui.batch.details.BatchDetailsView
import core.app.main.ui.tutor.batch.announcements.list.AnnouncementsFragment
import core.app.main.ui.tutor.batch.overview.BatchOverviewFragment
import java.util.Locale
import javax.inject.Inject

class StudentBatchDetailsActivity : BaseActivity(), BatchDetailsView,
    BatchOverviewFragment.OnFragmentInteractionListener,
    AnnouncementsFragment.OnFragmentInteractionListener,
    BatchDetailsTestsFragment.OnFragmentInteractionListener,
    ResourcesFragment.OnFragmentInteractionListener,
    StudyMaterialFragment.OnFragmentInteractionListener,
    HomeworkFragment.OnFragmentInteractionListener,
    StudentAttendanceFragment.AttendanceListener {
    lateinit var binding: ActivityBatchDetailsBinding
    /**
     * Null until onBatchDetailLoaded. The fragment factories and the header both read it, so the
     * pager is built only after it has been set.
     */
    private var batch: BatchList? = null
    /**
     * Copied from the loaded batch and handed to the overview fragment when that fragment is
     * created.
     */
    private var timings: ArrayList<Timing>? = null

    /**
     * Tab requested by the intent's param_open_tab extra. selectOpenTabDeferred matches it against
     * fragment tags, positions or titles, and setupViewPager also checks it for VIDEOS to open a
     * video.
     */
    private var openTab: String? = null

    /**
     * Updated on every page change and read back through isHomeworkPageSelected.
     */
    private var homeworkPageSelected: Boolean = false
    /**
     * Stays null when the server returned no tabs. In that case setupViewPager uses its fixed
     * layout and tabTitle falls back to string resources.
     */
    private var tabsOrderSettings: BatchTabsOrderSettings? = null
    private var batchCode: String? = null
    /**
     * Pages that later callbacks need to reach: refreshOverview uses the overview, and
     * openAnnouncementsTab and onActivityResult use announcements.
     */
    private var overviewFragment: BatchOverviewFragment? = null
    private var announcementsFragment: AnnouncementsFragment? = null
    private var studyMaterialFragment: StudyMaterialFragment? = null
    /**
     * Reported through isParentUser and changed only by setParentUser.
     */
    private var parentUser = false

    override fun isParentUser() = parentUser

    /**
     * Injected in attachPresenter, so it stays uninitialized when onCreate finishes early because
     * no batch code was given.
     */
    @Inject
    lateinit var presenter: BatchDetailsPresenter<BatchDetailsView>

    /**
     * Created in setupViewPager. selectOpenTabDeferred checks isInitialized before using it, and
     * openAnnouncementsTab relies on announcementsFragment, which is only set after the adapter
     * exists.
     */
    lateinit var pagerAdapter: ProfilePagerAdapter

    /**
     * Second loading step: stores the batch and then asks for its tab order. No views are built
     * until onTabsOrderLoaded answers.
     */
    override fun onBatchDetailLoaded(batchDetail: BatchList) {
        this.batch = batchDetail
        this.timings = batchDetail.timings
        batch?.let {
            presenter.fetchTabsOrder(it.batchCode)
        }
    }

    /**
     * Uppercases the page title with Locale.ROOT so the text does not depend on the device locale.
     * Any exception here is logged through ErrorLogger rather than thrown back into the
     * page-change listener.
     */
    private fun trackPageEvent(page: CharSequence?, batchId: Int, batchCode: String) {
        try {
            val pageToTrack = page.toString().uppercase(Locale.ROOT)
            // No page is mapped to an analytics action, so the event below is never sent
            val action = ""
            if (action != "") {
                val data = HashMap<String, Any>()
                data["ACTION"] = action
                data["batchId"] = batchId
                data["batchCode"] = batchCode

                AnalyticsTracker.trackEvent(data, this)
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Returns an empty string until the batch has loaded, or when the batch has no created date.
     */
    override fun getBatchCreatedDate(): String {
        return batch?.createdDate ?: ""
    }

    /**
     * Both the toolbar back button and the system back press end here, so the caller receives
     * RESULT_OK with an empty intent either way.
     */
    private fun finishWithResult() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * No view model component is supplied for this screen.
     */
    override fun getBaseViewModel(): ActivityComponent? {
        return null
    }

    /**
     * The progress, offline, refresh, clear, empty and retry callbacks do nothing on this screen,
     * and isContentAvailable always reports true.
     */
    override fun onProgressChanged(show: Boolean) {
    }

    override fun onOpenOfflineDailog() {
    }

    override fun isContentAvailable(): Boolean {
        return true
    }

    override fun onRefreshStart() {
    }


    override fun onDataCleared() {
    }

    override fun onEmptyState() {
    }

    override fun onRetry() {
    }

    /**
     * Starts the loading chain: the intent is checked, the presenter is attached and the batch is
     * requested. The views are built later, from onTabsOrderLoaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBatchDetailsBinding.inflate(layoutInflater)

        setContentView(binding.root)
        // A batch code is required. Without one, the screen shows an error toast and closes before
        // the presenter is ever injected.
        if (intent?.getStringExtra("PARAM_BATCH_CODE") != null) {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
            if (intent.hasExtra("param_open_tab")) {
                if (intent.getStringExtra("param_open_tab") != null) {
                    openTab = intent.getStringExtra("param_open_tab")
                }
            }
            attachPresenter()
            batchCode?.let {
                // With offline caching on, details are fetched only if a cached batch exists.
                // Otherwise nothing is requested and the tabs are never built.
                if (presenter.isOfflineCache()) {
                    if (presenter.hasCachedBatch()) {
                        presenter.fetchBatchDetails(it)
                    }
                } else {
                    presenter.fetchBatchDetails(it)
                }
            }
        } else {
            showToast(R.string.error_in_displaying_batch)
            finish()
        }
    }

    override fun onDestroy() {
        // presenter is lateinit and is only injected when a batch code was present. This check
        // avoids an UninitializedPropertyAccessException on the early-finish path.
        if (::presenter.isInitialized) {
            presenter.detachView()
        }
        super.onDestroy()
    }

    /**
     * Injection has to come before attachView, and both have to run before onCreate makes any
     * presenter call.
     */
    private fun attachPresenter() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * Builds the pages and their titles in two possible layouts, wires the tab strip, adds lazy
     * loading on page change, and then applies the tab requested by the intent.
     */
    private fun setupViewPager() {
        pagerAdapter = ProfilePagerAdapter(supportFragmentManager)
        // The server-driven branch runs when this tab count passes ViewUtils.isGreaterThan against
        // 0; otherwise the fixed list further down is used.
        val tabs = tabsOrderSettings?.data?.tabs?.size
        if (ViewUtils.isGreaterThan(tabs, 0)) {
            // In this branch, Overview is always the first page, ahead of the server's tabs
            // whatever order they arrived in.
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_overview))
            // Each page reuses whatever findFragment returns for its title's position when that
            // result has the expected type, and builds a new instance otherwise. The title is
            // added just before, so the lookup has a position to resolve.
            overviewFragment = ProfilePagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                pagerAdapter.getPositionByTitle(getString(R.string.view_pager_batch_details_overview))
            ) as? BatchOverviewFragment ?: BatchOverviewFragment.newInstance(batch, timings)
            pagerAdapter.addFragment(overviewFragment)

            tabsOrderSettings?.data?.tabs?.let {
                for (tab in it) {
                    // Inactive tabs are skipped. Tab types not matched below add neither a title
                    // nor a page, so titles and fragments stay paired.
                    if (tab.isActive() == 0) { continue }
                    when (tab.tabType) {
                        AppConstants.TabType.ANNOUNCEMENTS.value -> {
                            pagerAdapter.addTitle(tab.label)
                            announcementsFragment = ProfilePagerAdapter.findFragment(
                                supportFragmentManager,
                                binding.viewPager.id,
                                pagerAdapter.getPositionByTitle(tab.label)
                            ) as? AnnouncementsFragment ?: let {
                                // A new fragment is built only when batch is set. Otherwise the
                                // lambda yields null and that null is passed to addFragment.
                                batch?.run {
                                    AnnouncementsFragment.newInstance(batchCode, ownerId, null, null)
                                }
                            }
                            pagerAdapter.addFragment(announcementsFragment)
                        }
                        AppConstants.TabType.STUDY_MATERIAL.value -> {
                            pagerAdapter.addTitle(tab.label)
                            studyMaterialFragment = ProfilePagerAdapter.findFragment(
                                supportFragmentManager,
                                binding.viewPager.id,
                                pagerAdapter.getPositionByTitle(tab.label)
                            ) as? StudyMaterialFragment ?: StudyMaterialFragment.newInstance(batch, null, false, 0)
                            pagerAdapter.addFragment(studyMaterialFragment)
                        }
                        AppConstants.TabType.ASSIGNMENTS.value -> {
                            pagerAdapter.addTitle(tab.label)
                            val fragment = ProfilePagerAdapter.findFragment(
                                supportFragmentManager,
                                binding.viewPager.id,
                                pagerAdapter.getPositionByTitle(tab.label)
                            ) as? HomeworkFragment ?: let {
                                batch?.run {
                                    HomeworkFragment.newInstance(batchCode, batchId, -1, null)
                                }
                            }
                            pagerAdapter.addFragment(fragment)
                        }
                        AppConstants.TabType.TESTS.value -> {
                            pagerAdapter.addTitle(tab.label)
                            val fragment = ProfilePagerAdapter.findFragment(
                                supportFragmentManager,
                                binding.viewPager.id,
                                pagerAdapter.getPositionByTitle(tab.label)
                            ) as? BatchDetailsTestsFragment ?: BatchDetailsTestsFragment.newInstance(batch, null)
                            pagerAdapter.addFragment(fragment)
                        }
                        AppConstants.TabType.VIDEOS.value -> {
                            // When the presenter reports resources disabled, the videos tab is
                            // dropped entirely, title included.
                            if (presenter.isResourcesEnabled()) {
                                pagerAdapter.addTitle(tab.label)
                                val fragment = ProfilePagerAdapter.findFragment(
                                    supportFragmentManager,
                                    binding.viewPager.id,
                                    pagerAdapter.getPositionByTitle(tab.label)
                                ) as? ResourcesFragment ?: ResourcesFragment.newInstance(batch, null, false, 0)
                                pagerAdapter.addFragment(fragment)
                            }
                        }
                        AppConstants.TabType.ATTENDANCE.value -> {
                            pagerAdapter.addTitle(tab.label)
                            val fragment = ProfilePagerAdapter.findFragment(
                                supportFragmentManager,
                                binding.viewPager.id,
                                pagerAdapter.getPositionByTitle(tab.label)
                            ) as? StudentAttendanceFragment ?: let {
                                // Only a newly built attendance fragment gets this activity as its
                                // listener here; a reused instance is passed through unchanged.
                                batch?.run {
                                    StudentAttendanceFragment.newInstance(batchCode, batchId, null)
                                }?.apply {
                                    setAttendanceListener(this@StudentBatchDetailsActivity)
                                }
                            }
                            pagerAdapter.addFragment(fragment)
                        }
                        AppConstants.TabType.LIVE_VIDEOS.value -> {
                            pagerAdapter.addTitle(tab.label)
                            val fragment = ProfilePagerAdapter.findFragment(
                                supportFragmentManager,
                                binding.viewPager.id,
                                pagerAdapter.getPositionByTitle(tab.label)
                            ) as? LiveVideosFragment ?: let {
                                batch?.run {
                                    LiveVideosFragment.newInstance(batch!!.batchId, AppConstants.EntityType.BATCH.value)
                                }
                            }
                            pagerAdapter.addFragment(fragment)
                        }
                    }
                }
            }
        } else {
            // All titles of the fixed layout are added first, then the fragments in the same
            // order. The resources title and fragment share the same isResourcesEnabled check so
            // positions stay aligned. For example, with resources disabled there are seven titles
            // and seven fragments, and study material moves from position 6 to 5.
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_overview))
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_attendance))
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_homework))
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_announcements))
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_tests))
            if (presenter.isResourcesEnabled()) {
                pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_resources))
            }
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_study_material))
            pagerAdapter.addTitle(getString(R.string.view_pager_batch_details_live))

            overviewFragment = ProfilePagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                pagerAdapter.getPositionByTitle(getString(R.string.view_pager_batch_details_overview))
            ) as? BatchOverviewFragment ?: BatchOverviewFragment.newInstance(batch, timings)
            pagerAdapter.addFragment(overviewFragment)

            val attendanceFragment = ProfilePagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                pagerAdapter.getPositionByTitle(getString(R.string.view_pager_batch_details_attendance))
            ) as? StudentAttendanceFragment ?: let {
                batch?.run {
                    StudentAttendanceFragment.newInstance(batchCode, batchId, null)
                }?.apply {
                    setAttendanceListener(this@StudentBatchDetailsActivity)
                }
            }
            pagerAdapter.addFragment(attendanceFragment)

            val homeworkFragment = ProfilePagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                pagerAdapter.getPositionByTitle(getString(R.string.view_pager_batch_details_homework))
            ) as? HomeworkFragment ?: let {
                batch?.run {
                    HomeworkFragment.newInstance(batchCode, batchId, -1, null)
                }
            }
            pagerAdapter.addFragment(homeworkFragment)

            announcementsFragment = ProfilePagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                pagerAdapter.getPositionByTitle(getString(R.string.view_pager_batch_details_announcements))
            ) as? AnnouncementsFragment ?: let {
                batch?.run {
                    AnnouncementsFragment.newInstance(batchCode, ownerId, null, null)
                }
            }
            pagerAdapter.addFragment(announcementsFragment)

            pagerAdapter.addFragment(
                ProfilePagerAdapter.findFragment(
                    supportFragmentManager,
                    binding.viewPager.id,
                    pagerAdapter.getPositionByTitle(getString(R.string.view_pager_batch_details_tests))
                ) as? BatchDetailsTestsFragment ?: BatchDetailsTestsFragment.newInstance(batch, null)
            )

            if (presenter.isResourcesEnabled()) {
                pagerAdapter.addFragment(
                    ProfilePagerAdapter.findFragment(
                        supportFragmentManager,
                        binding.viewPager.id,
                        pagerAdapter.getPositionByTitle(getString(R.string.view_pager_batch_details_resources))
                    ) as? ResourcesFragment ?: ResourcesFragment.newInstance(batch, null, false, 0)
                )
            }

            studyMaterialFragment = ProfilePagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                pagerAdapter.getPositionByTitle(getString(R.string.view_pager_batch_details_study_material))
            ) as? StudyMaterialFragment ?: StudyMaterialFragment.newInstance(batch, null, false, 0)
            pagerAdapter.addFragment(studyMaterialFragment)

            val liveFragment = ProfilePagerAdapter.findFragment(
                supportFragmentManager,
                binding.viewPager.id,
                pagerAdapter.getPositionByTitle(getString(R.string.view_pager_batch_details_live))
            ) as? LiveVideosFragment ?: let {
                batch?.run {
                    LiveVideosFragment.newInstance(batch!!.batchId, AppConstants.EntityType.BATCH.value)
                }
            }

            pagerAdapter.addFragment(liveFragment)
        }
        binding.viewPager.apply {
            adapter = pagerAdapter
            // A page limit equal to the page count keeps every page's fragment alive once created,
            // so swiping away and back does not recreate it.
            offscreenPageLimit = pagerAdapter.count
        }

        // The tab strip takes its labels from the adapter's page titles.
        binding.tabLayout.setupWithViewPager(binding.viewPager)

        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Pages load lazily: a page loads its data only when it is selected and has not loaded
            // yet. Every page has to be a BaseFragment, or this cast throws.
            override fun onPageSelected(position: Int) {
                val fragment = pagerAdapter.getItem(position) as BaseFragment
                if (!fragment.isDataLoaded()) {
                    fragment.loadData()
                }

                homeworkPageSelected = fragment is HomeworkFragment

                // Tracking uses the title of the current item, which after selection is the same
                // page.
                batch?.let { batch ->
                    trackPageEvent(pagerAdapter.getPageTitle(binding.viewPager.currentItem),
                        batch.batchId,
                        batch.batchCode)
                }
            }
        })
        // A parent user asking for VIDEOS gets neither the tab selection nor the video. This check
        // uses the presenter's user type, not the parentUser field.
        openTab?.let {
            if ("VIDEOS".equals(it, true) &&
                presenter.getUser().type == AppConstants.UserRoleType.PARENT.value) {
                return
            }

            // The selection is posted, so it runs after this method returns and the pager already
            // has its adapter.
            selectOpenTabDeferred()

            if ("VIDEOS".equals(it, true)) {
                // PARAM_THREE may arrive URL-encoded, so it is decoded first. The video screen
                // opens only if the result is a valid URL, and it opens as a YouTube HTML video
                // with paramThree set to false.
                intent.getStringExtra("PARAM_THREE")?.let { extra ->
                    val videoUrl = if (extra.isUrlEncoded()) extra.decodeUrl() else extra
                    if (videoUrl.isValidUrl()) {
                        DeeplinkNavigator.navigate(this,
                            DeeplinkModel().apply {
                                screen = "UTIL_VIDEO"
                                paramOne = videoUrl
                                paramTwo = ShareUtils.VideoType.YOUTUBE_HTML.type
                                paramThree = false.toString()
                            },
                            null
                        )
                    }
                }
            }
        }
    }

    /**
     * Moves the pager to the page named by openTab once the pager has processed its adapter. The
     * guard makes this a no-op if setupViewPager has not run. Tag values resolve through tabTitle,
     * so they work with both server labels and default titles.
     */
    private fun selectOpenTabDeferred() {
        if (::pagerAdapter.isInitialized) {
            binding.viewPager.post {
                when {
                    openTab == BatchOverviewFragment.tag -> {
                        binding.viewPager.currentItem = pagerAdapter.getPositionByTitle(getString(R.string.view_pager_batch_details_overview))
                    }
                    openTab == StudentAttendanceFragment.TAG -> {
                        binding.viewPager.currentItem = pagerAdapter.getPositionByTitle(tabTitle(R.string.view_pager_batch_details_attendance, AppConstants.TabType.ATTENDANCE.value))
                    }
                    openTab == "AnnouncementHistoryFragment" -> {
                        binding.viewPager.currentItem = pagerAdapter.getPositionByTitle(tabTitle(R.string.view_pager_batch_details_announcements, AppConstants.TabType.ANNOUNCEMENTS.value))
                    }
                    openTab == BatchDetailsTestsFragment.TAG -> {
                        binding.viewPager.currentItem = pagerAdapter.getPositionByTitle(tabTitle(R.string.view_pager_batch_details_tests, AppConstants.TabType.TESTS.value))
                    }
                    openTab == ResourcesFragment.TAG -> {
                        binding.viewPager.currentItem = pagerAdapter.getPositionByTitle(tabTitle(R.string.view_pager_batch_details_resources, AppConstants.TabType.VIDEOS.value))
                    }
                    openTab == HomeworkFragment.TAG -> {
                        binding.viewPager.currentItem = pagerAdapter.getPositionByTitle(tabTitle(R.string.view_pager_batch_details_homework, AppConstants.TabType.ASSIGNMENTS.value))
                    }
                    // Study material and live are matched by their position written as text. For
                    // example, openTab "6" selects study material when that tab sits at position
                    // 6.
                    openTab == pagerAdapter.getPositionByTitle(getString(R.string.view_pager_batch_details_study_material)).toString() -> {
                        binding.viewPager.currentItem = pagerAdapter.getPositionByTitle(getString(R.string.view_pager_batch_details_study_material))
                    }
                    openTab == pagerAdapter.getPositionByTitle(getString(R.string.view_pager_batch_details_live)).toString() -> {
                        binding.viewPager.currentItem = pagerAdapter.getPositionByTitle(getString(R.string.view_pager_batch_details_live))
                    }
                    else -> {
                        // Any other value is uppercased and looked up as a title, so "tests" is
                        // looked up as "TESTS". The position must pass isValid and be below the
                        // page count before it is applied.
                        val position = pagerAdapter.getPositionByTitle(openTab?.uppercase(Locale.ROOT))
                        if (position.isValid() && position < pagerAdapter.count) {
                            binding.viewPager.currentItem = position
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the title a tab was registered under: the label of the first active server tab of that
     * type, or the default string when there are no settings or no such tab. The result has to
     * equal the title setupViewPager added for getPositionByTitle to find the page.
     */
    private fun tabTitle(titleRes: Int, tabType: Any?): String? {
        return tabsOrderSettings?.data?.tabs
            ?.firstOrNull { it.tabType == tabType && it.isActive() != 0 }?.label
            ?: getString(titleRes)
    }

    private fun bindBatchHeader() {
        // Trims every leading and trailing character with a code at or below a space, which covers
        // control characters as well as spaces.
        binding.tvBatchName.text = batch?.name?.trim { it <= ' ' }
        binding.tvSubjectName.text = batch?.subjectName
        binding.tvCourseName.text = batch?.courseName
    }

    override fun openAnnouncementsTab() {
        // Does nothing until the announcements page exists, which also means pagerAdapter has been
        // initialized.
        if (announcementsFragment != null) {
            binding.viewPager.currentItem = pagerAdapter.getPositionByTitle(tabTitle(R.string.view_pager_batch_details_announcements, AppConstants.TabType.ANNOUNCEMENTS.value))
        }
    }

    override fun setParentUser(x: Boolean) {
        this.parentUser = x
    }

    fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        binding.backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@StudentBatchDetailsActivity.onBackPressed()
            }
        })
    }

    /**
     * The batch code, course and id are added only when the batch has loaded. The student flag is
     * always sent.
     */
    override fun openBatchTiming() {
        Intent(this, BatchTimingActivity::class.java).apply {
            batch?.run {
                putExtra("PARAM_BATCH_CODE", batchCode)
                putExtra("PARAM_COURSE_ID", courseId)
                putExtra("PARAM_BATCH_ID", batchId)
            }
            putExtra("PARAM_IS_STUDENT", true)
            startActivityForResult(this, 9433)
        }
    }

    /**
     * Runs from onTabsOrderLoaded, so the batch and the tab settings are already stored. It builds
     * the toolbar, then the pager, then the header, and hides the floating button and options
     * layout on this student screen.
     */
    @SuppressLint("RestrictedApi")
    private fun initViews() {
        binding.floatingButton.visibility = View.INVISIBLE
        binding.optionsLayout.visibility = View.GONE
        setupToolbar()
        setupViewPager()
        bindBatchHeader()
    }

    override fun refreshOverview() {
        // Loads the overview only if that page exists and has not loaded its data yet, so repeated
        // calls do not reload it.
        if (overviewFragment != null && overviewFragment?.isDataLoaded() == false) {
            overviewFragment?.loadData()
        }
    }

    /**
     * Settings are kept only when the list has at least one tab, and they are stored before
     * sorting. Tabs are sorted in place by ascending order, so orders 3, 1, 2 become 1, 2, 3. A
     * null order makes !! throw; the exception is printed, and initViews still runs, so the screen
     * is built either way.
     */
    override fun onTabsOrderLoaded(batchTabsOrder: BatchTabsOrderSettings) {
        try {
            if (batchTabsOrder.data.tabs.size > 0) {
                tabsOrderSettings = batchTabsOrder
                batchTabsOrder.data.tabs.sortWith { firstTab, secondTab ->
                    firstTab.order!! - secondTab.order!!
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        initViews()
    }

    override fun onItemUpdated(position: Int, successStatus: Boolean) {
    }

    override fun onLoadingChanged(isLoading: Boolean) {
    }

    override fun onDaysLoaded(itemModel: ArrayList<Day>?, isLoadMore: Boolean) {
    }

    /**
     * Started with request code 765, which onActivityResult matches to pass the edited or deleted
     * notice back.
     */
    override fun openAnnouncementPreview(noticeItem: NoticeHistoryItem) {
        val intent = Intent(this, AnnouncementPreviewActivity::class.java)
        intent.putExtra("param_notice_item", noticeItem)
        batch?.let { intent.putExtra("PARAM_BATCH_CODE", it.batchCode) }
        startActivityForResult(intent, 765)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For request 765, result codes 767 and 768 send the returned notice to the announcements
        // page as an update or a delete. Other codes are ignored, and nothing happens if that page
        // was never created.
        if (requestCode == 765) {
            when (resultCode) {
                767 -> {
                    announcementsFragment?.onNoticeUpdated(data?.getParcelableExtra("param_notice_item"))
                }
                768 -> {
                    announcementsFragment?.onNoticeDeleted(data?.getParcelableExtra("param_notice_item"))
                }
            }
        }
    }

    override fun onBackPressed() {
        finishWithResult()
    }

    override fun isHomeworkPageSelected(): Boolean {
        return homeworkPageSelected
    }

    /**
     * Every ResourcesFragment currently held by the fragment manager refreshes its list, with true
     * passed to refreshList.
     */
    override fun onFragmentReady() {
        supportFragmentManager.fragments.filterIsInstance<ResourcesFragment>().forEach { it.refreshList(true) }
    }

    override fun canInteract() = true

    override fun onFragmentAttached() {
    }

    companion object

}
