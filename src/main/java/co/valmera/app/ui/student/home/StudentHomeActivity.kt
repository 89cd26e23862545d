/*
 * Hosts the student home screen: a ViewPager of fragments driven by a bottom navigation bar whose
 * tabs come from the server. onCreate fetches the tabs, and the result flows through
 * handleTabsResult into setupTabs, which builds one page per tab and at most five menu items;
 * setupListeners then ties the bar and the pager together. screenName and batchCode hold a target
 * taken from notification or launch extras, and selectPendingTab later moves the bar to it. Page
 * changes swap tab icons, clear searches, manage badges and pause media over the application event
 * bus, which the lifecycle callbacks also notify.
 */
package co.valmera.app.ui.student.home

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.ui.base.BaseHomeActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.appSharability.data.CleverTapEventData
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
import co.valmera.app.ui.common.surveymonkey.SMSurveyActivity
import co.valmera.app.ui.student.attendance.StudentAttendanceFragment
import co.valmera.app.ui.student.dashboard.StudentDashboardFragment
import co.valmera.app.ui.tutor.batchdetails.resources.ResourcesFragment
import co.valmera.app.ui.tutor.batchdetails.tests.BatchDetailsTestsFragment
import co.valmera.app.ui.tutor.home.chatslist.ChatsListFragment
import co.valmera.app.ui.tutor.home.timetable.list.TimeTableFragment
import co.valmera.mark.R
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragment
import shared.app.core.utils.AnalyticsTracker as Analytics
import shared.app.core.utils.AnalyticsTracker as AnalyticsEvents
import app.core.common.databinding.ActivityParentHomeBinding
import shared.app.core.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import shared.app.core.ui.base.Resource
import app.core.common.ui.shared.EmptyFragment
import shared.app.core.ui.common.home.HomeContract
import shared.app.core.ui.common.home.sharing.AppSharingDialog
import app.core.common.ui.shared.profile.SearchableFragment
import co.valmera.app.ui.shared.profile.batches.BatchesTabFragment
import co.valmera.app.ui.shared.profile.info.FilterFragment
import app.core.common.ui.shared.store.StoreFragment
import app.shared.core.ui.common.utils.ViewUtils
import co.valmera.app.ui.shared.widgets.adapters.ProfilePagerAdapter
import app.core.main.ui.common.helpers.dialogs.RenameDialog
import app.core.main.ui.common.helpers.listeners.TextInputListener
import app.core.common.ui.shared.grow.GrowScreenFragment
import app.core.common.ui.shared.shop.ShopFragment
import app.core.common.ui.guardian.batches.list.BatchesFragment
import shared.app.core.ui.parent.home.ParentHomeViewModel
import app.ui.date.AppConstants
import app.ui.date.AppConstants.BottomTabOption as BottomScreen
import app.ui.date.AppConstants.ChatOption
import app.ui.date.AppConstants.NotificationType
import app.ui.date.AppConstants.UserRoleType
import shared.app.core.utils.DeeplinkNavigator
import app.ui.date.ErrorLogger
import app.ui.date.Logger
import app.core.common.utils.events.PlayerActionEvent
import co.valmera.app.ui.parent.home.MenuIconTarget
import com.google.gson.Gson as JsonConverter
import f.t.a.g.c as JsonTask
import f.t.a.h.b as SurveyUrlBuilder
import com.bumptech.glide.Glide as ImageLoader
import com.bumptech.glide.request.RequestOptions as ImageRequestOptions
import com.bumptech.glide.request.target.SimpleTarget as ImageTarget
import com.bumptech.glide.request.transition.Transition as ImageTransition
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class StudentHomeActivity : BaseHomeActivity(),
    BatchesFragment.Listener,
    TimeTableFragment.Listener,
    ChatsListFragment.Listener,
    FilterFragment.InfoTabListener,
    BatchesTabFragment.BatchesTabListener,
    SearchableFragment.Listener
    , HomeContract {

    // Batch code read from a notification's param_json_object, handed to BatchesFragment when the
    // batches page is built; optString turns a missing key into an empty string rather than null.
    private var batchCode: String? = null
    // Pending target screen: a tab screen name such as "SCREEN_HOME" or a fragment TAG from a
    // notification. While it is non-null, setupListeners and onNewIntent call selectPendingTab,
    // and selectTabByScreen matches it case-insensitively against each tab's screen.
    private var screenName: String? = null
    private var chatMessage: DbMessage? = null
    // Tabs actually shown, already cut to at most five, so position i here matches pager page i
    // and bottom menu item i; null until the first successful tabs result.
    private var bottomTabs: ArrayList<BottomTabs>? = null
    // Page selected before the current change; onPageSelected reads it to put that tab's
    // unselected icon back before overwriting it, and onSocketEvent skips the badge for this
    // index.
    private var currentTabIndex: Int = 0

    // Assigned in onCreate before setupHome runs, since getHomeBinding hands this same instance
    // out.
    lateinit var binding: ActivityParentHomeBinding
    lateinit var studentHomeViewModel: ParentHomeViewModel

    override fun getHomeBinding(): ActivityParentHomeBinding = binding

    // setupHome needs the binding, and fetchBottomTabs needs the view model, so those steps come
    // first. The observers are registered last, yet LiveData gives a new observer its latest
    // value, so a tabs result posted earlier is still delivered.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityParentHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initViewModel()
        setupHome()
        studentHomeViewModel.fetchBottomTabs()
        handleIntentExtras()
        observeViewModel()
    }

    private fun initViewModel() {
        val vm = ViewModelProvider(this, vmFactory).get(ParentHomeViewModel::class.java)
        studentHomeViewModel = vm
        activityComponent.inject(this)
    }

    private fun observeViewModel() {
        with(studentHomeViewModel) {
            // Tabs result: drives the loading indicator and, on success, builds the pager and
            // bottom menu.
            getTabsLiveData().observe(this@StudentHomeActivity) { result ->
                handleTabsResult(result)
            }
            // Only a true value opens the category screen; false or null does nothing.
            getOpenCategoryLiveData().observe(this@StudentHomeActivity) { isPending ->
                if (isPending == true) showCategoryIfPending()
            }
            // Events are forwarded only when isValid() passes, so items already handled are not
            // applied again.
            getToolbarItemsLiveData().observe(this@StudentHomeActivity) { event ->
                if (event.isValid()) handleToolbarItems(event.data as ArrayList<ToolbarItem>)
            }
            getAppSharingLiveData().observe(this@StudentHomeActivity) { event ->
                if (event.isValid()) showAppSharing(event.data as AppSharingData?)
            }
            // Result of a batch check (such as a submitted batch code) that picks which tab or
            // batch screen to open.
            getBatchCheckLiveData().observe(this@StudentHomeActivity) { result -> handleTabIndexResult(result) }
            getSurveyHashLiveData().observe(this@StudentHomeActivity) { hash -> openSurveyIfValid(hash) }
            getDeeplinkLiveData().observe(this@StudentHomeActivity) { deepLink -> DeeplinkNavigator.navigate(this@StudentHomeActivity, deepLink, getUserType()) }
        }
    }

    // Serialises the list to a JSON array string with Gson and stores it under "packages" in the
    // private "blocked_packages" preferences, replacing any earlier list; apply() writes it in the
    // background.
    override fun saveBlockedPackages(packages: ArrayList<String>) {
        val prefs = getSharedPreferences("blocked_packages", Context.MODE_PRIVATE)
        val json = JsonConverter().toJson(packages)
        prefs.edit().putString("packages", json).apply()
    }

    // Only SUCCESS builds tabs; ERROR just clears the loading indicator, leaving whatever tabs are
    // already set up.
    private fun handleTabsResult(result: Resource<Any>) {
        when (result.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                // A null response or null data ends here, so no tabs are built and the loading
                // indicator stays hidden.
                val data = (result.data as BottomTabsResponse?)?.data ?: return
                val tabs = data.tabs ?: return
                // When ViewUtils.isGreaterThan reports more than five tabs, only the first five
                // are kept. For example, seven server tabs pass indices 0 to 4 to setupTabs, and
                // the other two get neither a pager page nor a menu item.
                if (ViewUtils.isGreaterThan(tabs.size, 5)) {
                    val list5 = ArrayList(tabs.subList(0, 5))
                    setupTabs(list5, (result.data as BottomTabsResponse).data?.subscription)
                } else {
                    setupTabs(tabs, (result.data as BottomTabsResponse).data?.subscription)
                }
            }
            ResourceStatus.ERROR -> hideLoading()
            else -> {}
        }
    }

    // SUCCESS carries the index as a String; ERROR carries a message String that is either shown
    // in the batch code dialog or ignored in favour of going home.
    private fun handleTabIndexResult(result: Resource<Any>) {
        when (result.status) {
            ResourceStatus.LOADING -> showLoading()
            ResourceStatus.SUCCESS -> {
                hideLoading()
                val index = (result.data as String?) ?: return
                // The string is parsed with toInt, so the success value is expected to be a plain
                // number such as "0".
                selectTabForIndex(index.toInt())
            }
            ResourceStatus.ERROR -> {
                (result.data as String?)?.let { msg ->
                    if ("VIDEOS".equals(intent.getStringExtra("PARAM_BATCH_TAB_NAME"), true)) {
                        showBatchCodeDialog(msg)
                    } else {
                        screenName = "SCREEN_HOME"
                        selectPendingTab()
                    }
                }
                hideLoading()
            }
            else -> {}
        }
    }

    // Index 0 means the batch from the launch extras should be opened directly; any other value
    // falls back to selecting the SCREEN_HOME tab.
    private fun selectTabForIndex(index: Int) {
        if (index == 0) {
            openBatchDeeplink()
        } else {
            screenName = "SCREEN_HOME"
            selectPendingTab()
        }
    }

    private fun openSurveyIfValid(hash: String?) {
        hash?.let {
            // The trim drops every character up to and including space, so a hash of only blanks
            // or control characters is skipped. The view model then has the final say through
            // shouldShowSurvey.
            if (it.trim { c -> c <= ' ' }.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && studentHomeViewModel.shouldShowSurvey(it)) {
                showSurvey(it)
            }
        }
    }

    // Builds a SCREEN_BATCH_DETAILS deeplink from the PARAM_BATCH_CODE, PARAM_BATCH_TAB_NAME and
    // PARAM_VIDEO_ID extras. A missing or empty tab name becomes "OVERVIEW", and nothing opens
    // when ViewUtils.isNotEmpty rejects the batch code.
    private fun openBatchDeeplink() {
        val batchId = intent.getStringExtra("PARAM_BATCH_CODE")
        var batchTab = intent.getStringExtra("PARAM_BATCH_TAB_NAME")
        val videoId = intent.getStringExtra("PARAM_VIDEO_ID")
        if (batchTab.isNullOrEmpty()) batchTab = "OVERVIEW"
        if (ViewUtils.isNotEmpty(batchId)) {
            DeeplinkNavigator.navigate(this, DeeplinkModel().apply {
                screen = "SCREEN_BATCH_DETAILS"
                paramOne = batchId
                paramTwo = batchTab
                paramThree = videoId
            }, null)
        }
    }

    override fun onSocketEvent(gse: GlobalSocketEvent) {
        super.onSocketEvent(gse)
        // Only chat "message" events, compared case-insensitively, are handled here; other events
        // reach the base class alone.
        if (gse.context?.equals("chat", true) == true && gse.type?.equals("message", true) == true) {
            val chatsIndex = bottomTabs?.let { getTabIndex("SCREEN_CHATS", it) }
            // Marks the chats tab with a badge only when it exists among bottomTabs and is not the
            // page being viewed. onPageSelected clears it when that tab is opened.
            if (ViewUtils.isNotNull(chatsIndex) && chatsIndex != null && chatsIndex != currentTabIndex) showBadge(chatsIndex, true)
        }
    }

    private fun handleIntentExtras() {
        // OPEN_BATCH_REQUEST carries text to prefill the batch code dialog; any exception while
        // showing it is logged and the rest of the launch continues.
        if (intent.hasExtra("OPEN_BATCH_REQUEST")) {
            try {
                showBatchCodeDialog(intent.getStringExtra("OPEN_BATCH_REQUEST"))
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }
        val type = intent.getStringExtra("PARAM_ACTIVITY_NAME")
        // A SCREEN_MATERIAL launch opens FreeResourcesActivity on top of home, passing along the
        // tab name and video id extras.
        if (type != null && type.equals("SCREEN_MATERIAL", true)) {
            FreeResourcesActivity.start(this, intent.getStringExtra("PARAM_TAB_NAME"), intent.getStringExtra("PARAM_VIDEO_ID"))
        }
    }

    private fun showSurvey(surveyHash: String) {
        // The hash and the user info JSON go into SurveyUrlBuilder.b, and that URL both builds the
        // task and is passed to execute; the task's result decides whether the survey opens.
        val surveyUrl = SurveyUrlBuilder.b(surveyHash, buildUserInfoJson())
        SurveyStatusTask(surveyUrl, this, surveyHash).execute(surveyUrl)
    }

    // Each field is added in its own try block, so a failure in one lookup only drops that key and
    // the rest of the object is still built.
    private fun buildUserInfoJson(): JSONObject {
        var userInfo: UserBaseModel? = null
        try {
            userInfo = studentHomeViewModel.getCurrentUser()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val json = JSONObject()
        if (userInfo != null) {
            try {
                json.put("userId", userInfo.id.toString())
            } catch (e: Exception) { e.printStackTrace() }
        }
        if (userInfo != null) {
            try {
                json.put("email", userInfo.email.toString())
            } catch (e: Exception) { e.printStackTrace() }
        }
        try {
            // org.json's put removes the key when the value is null, so orgCode is absent, not
            // null, when there are no organization details.
            json.put("orgCode", studentHomeViewModel.getOrganizationDetails()?.orgCode)
        } catch (e: Exception) { e.printStackTrace() }
        try {
            val orgDetails = studentHomeViewModel.getOrganizationDetails()
            // Unlike orgCode, a missing organization gives the literal string "null" here, because
            // toString is called on the nullable id.
            json.put("orgId", orgDetails?.id.toString())
        } catch (e: Exception) { e.printStackTrace() }
        try {
            json.put("isTutorPremium", if (studentHomeViewModel.isTutorPremium()) 1 else "0")
        } catch (e: Exception) { e.printStackTrace() }
        try {
            // TUTOR is the default: used when there is no current user and for any type that is
            // neither the student nor the parent value.
            var userType = "TUTOR"
            if (userInfo != null) {
                userType = when (userInfo.type) {
                    UserRoleType.STUDENT.value -> "STUDENT"
                    UserRoleType.PARENT.value -> "PARENT"
                    else -> "TUTOR"
                }
            }
            json.put("userType", userType)
        } catch (e: Exception) { e.printStackTrace() }
        if (userInfo != null) {
            try {
                // Mobile numbers are stored with a three character country prefix
                val phone = userInfo.mobile.substring(3)
                json.put("phoneNo", phone)
            } catch (e: Exception) { e.printStackTrace() }
        }
        return json
    }

    // Handles the task's JSON result. It expects a "survey_status" object with a
    // "collector_closed" flag and an "html" string; the activity reference is used to start the
    // survey screen.
    internal class SurveyStatusTask(private val surveyUrl: String, private val activity: StudentHomeActivity, private val surveyHash: String?) : JsonTask() {
        override fun onPostExecute(jsonObject: JSONObject?) {
            try {
                if (jsonObject != null) {
                    val status = jsonObject.getJSONObject("survey_status")
                    val html = jsonObject.getString("html")
                    // An open collector stores the survey fragment on ValmeraApplication, then
                    // starts SMSurveyActivity with the hash. A closed collector or a null result
                    // clears the stored fragment. A missing key throws JSONException, which is
                    // only printed and leaves the stored fragment unchanged.
                    if (!status.getBoolean("collector_closed")) {
                        ValmeraApplication.surveyFragment = SMFeedbackFragment.a3(surveyUrl, html, true)
                        activity.startActivity(Intent(activity, SMSurveyActivity::class.java).putExtra("PARAM_SURVEY_MONKEY_HASH", surveyHash))
                    } else {
                        ValmeraApplication.surveyFragment = null
                    }
                } else {
                    ValmeraApplication.surveyFragment = null
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    // PARAM_TAB_NAME wins: when ViewUtils.isNotEmpty accepts it, that name becomes screenName and
    // the notification type is ignored. Otherwise both "type" and "param_json_object" must be
    // present, and each known type sets batchCode and a target fragment TAG in screenName.
    override fun handleNotificationIntent() {
        try {
            if (intent != null) {
                screenName = intent.getStringExtra("PARAM_TAB_NAME")
                if (ViewUtils.isNotEmpty(screenName)) return
                val type = intent.getStringExtra("type")
                val paramJson = intent.getStringExtra("param_json_object")
                if (type != null && paramJson != null) {
                    if (type == NotificationType.BATCH_ANNOUNCEMENT.value) {
                        val jsonObject = JSONObject(paramJson)
                        batchCode = jsonObject.optString("batchCode")
                        screenName = "AnnouncementHistoryFragment"
                    } else if (type == NotificationType.OFFLINE_PAY.value) {
                        handleOfflinePayment()
                    } else if (type == NotificationType.BATCH_ATTENDANCE.value || type == NotificationType.CLASS_FEEDBACK.value) {
                        val jsonObject = JSONObject(paramJson)
                        batchCode = jsonObject.optString("batchCode")
                        screenName = StudentAttendanceFragment.TAG
                    } else if (type == NotificationType.TEST_MARKS.value) {
                        val jsonObject = JSONObject(paramJson)
                        batchCode = jsonObject.optString("batchCode")
                        screenName = BatchDetailsTestsFragment.TAG
                    } else if (type == NotificationType.BATCH_TEST.value) {
                        val jsonObject = JSONObject(paramJson)
                        batchCode = jsonObject.optString("batchCode")
                        screenName = BatchDetailsTestsFragment.TAG
                    } else if (type == NotificationType.BATCH_TIMING.value) {
                        val jsonObject = JSONObject(paramJson)
                        batchCode = jsonObject.optString("batchCode")
                        // Batch timing notifications keep the batch code but set no target screen,
                        // so no tab switch is queued for them.
                        screenName = null
                    } else if (type == NotificationType.RESOURCE_ADDED.value) {
                        val jsonObject = JSONObject(paramJson)
                        batchCode = jsonObject.optString("batchCode")
                        screenName = ResourcesFragment.TAG
                    }
                }
            }
        } catch (e: Exception) {
            // Malformed JSON in param_json_object ends up here; fields already assigned before the
            // failure keep their new values.
            Logger.log("Handle notification ERROR : ")
            e.printStackTrace()
        }
    }

    private fun showCategoryIfPending() {
        val app = application as ValmeraApplication
        // The flag is cleared before the activity starts, so the category screen opens once per
        // pending request even if the LiveData fires again.
        if (app.isChatCategoryPending) {
            app.isChatCategoryPending = false
            startActivity(Intent(activityContext, CategoryActivity::class.java))
        }
    }

    // Runs on every page change: clears the search in the chat list and timetable fragments,
    // leaving other pages untouched.
    fun refreshFragments() {
        val len = pagerAdapter.count
        if (len > 0) {
            for (i in 0 until len) {
                val fragment = pagerAdapter.getItem(i)
                if (fragment is ChatsListFragment) fragment.clearSearch()
                else if (fragment is TimeTableFragment) fragment.clearSearch()
            }
        }
    }

    override fun getOrganizationDetails() = studentHomeViewModel.getOrganizationDetails()

    // Only batches and chats pages get a fromScreen value and a refresh; on any other page the
    // event is still logged, with empty params.
    override fun trackRefreshAction() {
        try {
            val params = HashMap<String, Any>()
            val fragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem)
            if (fragment is BatchesFragment) {
                params["fromScreen"] = "BATCHES"
                fragment.onRefreshClicked()
            } else if (fragment is ChatsListFragment) {
                params["fromScreen"] = "CHAT"
                fragment.onRefreshClicked()
            }
            Analytics.logEvent(this, "Toolbar action", params)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    override fun getBottomTabs() = bottomTabs

    override fun getHomeViewModel() = studentHomeViewModel

    override fun onPullRefresh() {
        studentHomeViewModel.onRefresh()
    }

    override fun onReloadRequested() { reloadData() }

    // Forwards the query only when the current page is a SearchableFragment; other pages ignore
    // it.
    override fun onSearchQuery(name: String) {
        val fragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        if (fragment is SearchableFragment) fragment.search(name)
    }

    override fun setSwipeEnabled(state: Boolean) {
        val fragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
        if (fragment is SearchableFragment) fragment.setSwipeEnabled(state)
    }

    fun handleToolbarItems(items: ArrayList<ToolbarItem>) {}

    // Must run on the main thread with the adapter still empty for these tabs. Each tab adds one
    // pager page, but only the first MAX_TABS get a menu item, and menu order follows tab order,
    // which keeps menu indexes equal to bottomTabs indexes.
    fun setupTabs(tabs: ArrayList<BottomTabs>, fixedModel: FixedModel?) {
        bottomTabs = tabs
        val menu = binding.bottomView.menu
        tabs.forEach {
            // The adapter's current count is the position this tab is about to take, so a fragment
            // the fragment manager already holds for that position is reused, and a new one is
            // built from the screen name only when none is found.
            var fragment = ProfilePagerAdapter.findFragment(supportFragmentManager, binding.viewPagerHome.id, pagerAdapter.count)
            if (fragment == null) {
                fragment = when (it.screen) {
                    "SCREEN_TIMETABLE" -> TimeTableFragment.newInstance()
                    "SCREEN_REPORTS" -> StudentDashboardFragment.newInstance()
                    "SCREEN_BATCHES" -> BatchesFragment.newInstance(batchCode, screenName)
                    "SCREEN_CHATS" -> ChatsListFragment.newInstance(chatMessage)
                    "SCREEN_STORE_OLD" -> ShopFragment.newInstance("")
                    "SCREEN_STORE" -> StoreFragment.newInstance(it.query, false)
                    "SCREEN_GROW" -> GrowScreenFragment.newInstance(it.query, fixedModel, false)
                    "SCREEN_HOME" -> GrowScreenFragment.newInstance(it.query, fixedModel, false, it.screen)
                    "SCREEN_PROFILE" -> SearchableFragment.newInstance(studentHomeViewModel.getCurrentUser().id, "")
                    else -> EmptyFragment()
                }
            }
            pagerAdapter.addFragment(fragment, it.screen)
            if (menu.size() < MAX_TABS) {
                menu.add(Menu.NONE, BottomScreen.getInstance(it.screen).value, Menu.NONE, it.name).setShowAsAction(2)
                // After add, a size of 1 means this is the first item, which starts with its
                // selected icon; every later item starts with its normal icon.
                loadTabIcon(if (menu.size() == 1) it.selectedImageUrl else it.imageUrl, BottomScreen.getInstance(it.screen).value)
                val menuView = binding.bottomView.getChildAt(0) as? BottomNavigationMenuView
                if (it.isNew == ChatOption.YES.value) {
                    val badge = LayoutInflater.from(this).inflate(R.layout.view_new_badge, menuView, false)
                    // The badge view goes on the item just added, found by its position
                    // menu.size() - 1 inside the menu view.
                    val tab = menuView?.getChildAt(menu.size() - 1) as? BottomNavigationItemView
                    tab?.addView(badge)
                }
                // A highlighted tab gets a green badge that stays until showBadge hides it, for
                // example when that page is selected.
                if (ViewUtils.isTrue(it.isHighlighted)) highlightTab(it)
            }
        }
        binding.viewPagerHome.setAdapter(pagerAdapter)
        // The limit equals the page count, so every page is kept alive rather than recreated when
        // the user moves away.
        binding.viewPagerHome.setOffscreenPageLimit(pagerAdapter.count)
        binding.tabLayout.setupWithViewPager(binding.viewPagerHome)
        setupListeners()
        // The fab is hidden when the first shown page is a grow, profile, store or home screen;
        // page changes later decide it in onPageSelected.
        bottomTabs?.get(binding.viewPagerHome.currentItem)?.let {
            when (it.screen) {
                "SCREEN_GROW", "SCREEN_PROFILE", "SCREEN_STORE", "SCREEN_STORE_OLD", "SCREEN_HOME" -> {
                    binding.fab.hide()
                }
            }
        }
        try {
            val totalOrdersFragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem)
            if (totalOrdersFragment is BaseFragment) {
                // The starting page gets loadData here; other pages load lazily in onPageSelected
                // once they are added.
                totalOrdersFragment.loadData()
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    // The tab's position in bottomTabs is used as its menu position, which holds because menu
    // items are added in tab order. Returns early only when bottomTabs is null.
    private fun highlightTab(tabs: BottomTabs) {
        val index = bottomTabs?.indexOf(tabs)
        val menu = binding.bottomView.menu
        if (index == null) return
        val badgeDrawable: BadgeDrawable = binding.bottomView.getOrCreateBadge(menu.getItem(index).itemId)
        badgeDrawable.isVisible = true
        badgeDrawable.backgroundColor = Color.GREEN
    }

    // Order matters: the page listener is attached first so the replay below reaches it, and the
    // pending tab switch is posted before the bar's own listener is set.
    private fun setupListeners() {
        binding.viewPagerHome.addOnPageChangeListener(pageChangeListener)
        if (screenName != null) {
            selectPendingTab()
            if (intent.hasExtra("PARAM_BATCH_CODE")) {
                val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
                // With a pending target and a batch code in the launch extras, batch details are
                // fetched too.
                if (batchCode != null && ViewUtils.isNotEmpty(batchCode)) getHomeViewModel().fetchBatchDetails(batchCode)
            }
        }
        // A survey hash in the intent, when non-empty, is used directly; without the extra, the
        // hash is fetched for the organization code from resources and comes back through
        // getSurveyHashLiveData.
        if (intent.hasExtra("PARAM_SURVEY_HASH")) {
            if (ViewUtils.isNotEmpty(intent.getStringExtra("PARAM_SURVEY_HASH"))) {
                openSurveyIfValid(intent.getStringExtra("PARAM_SURVEY_HASH"))
            }
        } else {
            getHomeViewModel().fetchSurveyHash(resources.getString(R.string.valmera_org_code))
        }
        binding.bottomView.setOnNavigationItemSelectedListener(
            object : BottomNavigationView.OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                    val hashMap = HashMap<String, Any>()
                    // The menu item id maps back to a BottomScreen, whose name is also the pager
                    // title, so the pager moves to the page registered under that screen. The tab
                    // with that screen supplies the selected icon.
                    val bottomScreen = BottomScreen.getInstance(menuItem.itemId)
                    binding.viewPagerHome.setCurrentItem(pagerAdapter.getPositionByTitle(bottomScreen.getName()), true)
                    val tab = bottomTabs?.firstOrNull { it.screen != null && it.screen == bottomScreen.getName() }
                    if (tab?.selectedImageUrl != null) loadTabIcon(tab.selectedImageUrl, menuItem.itemId)
                    when (bottomScreen) {
                        BottomScreen.BATCHES -> AppConstants.trackEvent(this@StudentHomeActivity, "Batches tab click")
                        BottomScreen.HOME -> AppConstants.trackEvent(this@StudentHomeActivity, "Home Tab click")
                        BottomScreen.STORE -> AppConstants.trackEvent(this@StudentHomeActivity, "Store click tutor")
                        BottomScreen.CHATS -> AppConstants.trackEvent(this@StudentHomeActivity, "Chats tab click")
                        BottomScreen.REPORTS -> AppConstants.trackEvent(this@StudentHomeActivity, "Reports tab click")
                        else -> {}
                    }
                    // The map stays empty, so only the event name is logged for every tab click.
                    Analytics.logEvent(this@StudentHomeActivity, "Bottom tab click", hashMap)
                    return true
                }
            })
        // A listener added while the pager already sits past page 0 is not told about that page,
        // so onPageSelected is replayed to apply its icon, fab and loading rules.
        if (binding.viewPagerHome.getCurrentItem() > 0) {
            pageChangeListener.onPageSelected(binding.viewPagerHome.getCurrentItem())
        }
        val tab = bottomTabs?.get(binding.viewPagerHome.currentItem)
        // Moves the bottom bar to the item for the current page so the bar and the pager agree.
        binding.bottomView.setSelectedItemId(BottomScreen.getInstance(tab?.screen).value)
    }

    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

        @SuppressLint("RestrictedApi")
        override fun onPageSelected(position: Int) {
            // Put the previously selected tab back to its unselected icon
            bottomTabs?.let { loadTabIcon(it[currentTabIndex].imageUrl, BottomScreen.getInstance(it[currentTabIndex].screen).value) }
            currentTabIndex = position
            refreshFragments()
            updateToolbar()
            // Every page fragment is cast to BaseFragment here, so each page built in setupTabs
            // has to extend it.
            val listener = (pagerAdapter.getItem(position) as BaseFragment)
            val isGrow = listener is GrowScreenFragment
            // Media is paused on leaving for any page that is not a GrowScreenFragment.
            if (!isGrow) {
                val app = activityContext.applicationContext as ValmeraApplication
                app.eventBus.send(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
            }
            // Opening a tab hides its badge, which also clears a new-message badge set by
            // onSocketEvent.
            showBadge(currentTabIndex, false)
            when {
                listener is BatchesFragment -> binding.fab.show()
                listener is ChatsListFragment -> { listener.onTabSelected(); binding.fab.hide(); onChatsTabOpened() }
                listener is StudentDashboardFragment -> { listener.onTabSelected(); binding.fab.hide() }
                isGrow -> binding.fab.hide()
                listener is StoreFragment -> { binding.fab.hide(); logVisit("visited_store") }
                listener is SearchableFragment -> binding.fab.hide()
            }
            // Loads only once per fragment, and only when it is attached, so pages that are not
            // ready are skipped until selected again.
            if (!listener.isDataLoaded() && listener.isAdded) listener.loadData()
        }

        override fun onPageScrollStateChanged(state: Int) { }
    }

    // Only "visited_store" is logged; any other type is ignored.
    private fun logVisit(type: String) {
        if (type == "visited_store") {
            AnalyticsEvents.logEvent(this, "visited_store", null)
        }
    }

    override fun checkPermissions(vararg permissions: String) = studentHomeViewModel.getPermissionRequests(*permissions)

    // Loads the image at 48 pixels as a bitmap and sets it as the icon of the menu item with this
    // id. The item is looked up when the image arrives, so a missing item is skipped; a null URL
    // leaves the current icon.
    private fun loadTabIcon(imageUrl: String?, id: Int) {
        if (imageUrl == null) return
        ImageLoader.with(baseContext).applyDefaultRequestOptions(ImageRequestOptions().override(48)).asBitmap().load(imageUrl)
            .into(object : ImageTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: ImageTransition<in Bitmap>?) {
                    val menuItem = binding.bottomView.menu.findItem(id)
                    menuItem?.icon = BitmapDrawable(resources, resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    // Retry over plain http when the secure url cannot be loaded
                    ImageLoader.with(baseContext).asBitmap().load(imageUrl.replace("https://", "http://")).into(MenuIconTarget(this@StudentHomeActivity, id))
                }
            })
    }

    // onPause, onStop, onResume and onDestroy each post a player action on the application event
    // bus: pause, stop, resume and pause again.
    override fun onStop() {
        super.onStop()
        val app = activityContext.applicationContext as ValmeraApplication
        app.eventBus.send(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_STOP, null))
    }

    override fun onPause() {
        super.onPause()
        val app = activityContext.applicationContext as ValmeraApplication
        app.eventBus.send(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
    }

    // setIntent makes later reads of intent see the new extras; the notification target is then
    // parsed again and, when one results, the tab switch is queued.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNotificationIntent()
        if (screenName != null) selectPendingTab()
    }

    override fun onResume() {
        super.onResume()
        val app = activityContext.applicationContext as ValmeraApplication
        app.eventBus.send(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_RESUME, null))
    }

    override fun onDestroy() {
        super.onDestroy()
        val app = activityContext.applicationContext as ValmeraApplication
        app.eventBus.send(PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
    }

    // True when the page shown is the chat list.
    override fun isChatsTabSelected() = (pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment) is ChatsListFragment

    // index is a menu position, so it must be below the menu size, at most MAX_TABS.
    private fun showBadge(index: Int, visible: Boolean) {
        val menuItem = binding.bottomView.menu.getItem(index).itemId
        binding.bottomView.getOrCreateBadge(menuItem).isVisible = visible
        binding.bottomView.getOrCreateBadge(menuItem).backgroundColor = Color.GREEN
    }

    // Posted to the pager's queue so the switch runs after pending layout work; the tab list is
    // captured now, while screenName is read when the post runs.
    private fun selectPendingTab() {
        val tabs = bottomTabs
        val v = binding.viewPagerHome
        v.post { selectTabByScreen(tabs, this@StudentHomeActivity) }
    }

    // Opens a rename-style dialog, prefilled with text, for entering a batch code;
    // BatchCodeListener handles the result.
    private fun showBatchCodeDialog(text: String?) {
        val title = getString(R.string.enter_batch_code)
        val cancel = getString(R.string.cancel)
        val confirm = getString(R.string.ok)
        val hint = getString(R.string.fragment_overview_id_tv_batch_code_text)
        val renameDialog = RenameDialog.newInstance(title, cancel, confirm, hint, false, text)
        renameDialog.setListener(BatchCodeListener(renameDialog, this))
        renameDialog.show(supportFragmentManager, RenameDialog.TAG)
    }

    internal class BatchCodeListener(private val dialog: RenameDialog, private val activity: StudentHomeActivity)
        : TextInputListener {
        override fun onCancel(oldName: String) {
            dialog.setInputText("")
            dialog.dismiss()
        }

        /**
         * Empty input is ignored and the dialog stays open; otherwise the code is lowercased with
         * the default locale, sent to submitBatchCode, and the dialog closes.
         */
        override fun onSubmit(newName: String) {
            if (newName.length > 0) {
                dialog.setInputText("")
                activity.hideKeyboard()
                activity.studentHomeViewModel.submitBatchCode(newName.lowercase(Locale.getDefault()))
                dialog.dismiss()
            }
        }
    }

    // A null payload shows nothing; otherwise the milestone id is copied into cleverTapEventData
    // before the dialog opens.
    private fun showAppSharing(appData: AppSharingData?) {
        appData?.let {
            it.cleverTapEventData = CleverTapEventData(appData.milestoneId, null)
            AppSharingDialog
                .newInstance(this, appData, this)
                .show()
        }
    }

    companion object {
        /**
         * Caps both the number of bottom menu items and the tabs kept from the server.
         */
        private const val MAX_TABS = 5

        /**
         * Finds the first tab whose screen equals screenName, ignoring case, and selects its menu
         * item; positions at or past the menu size are not selected. Empty or null tabs are only
         * logged.
         */
        private fun selectTabByScreen(tabs: ArrayList<BottomTabs>?, activity: StudentHomeActivity) {
            var selectedPosition = -1
            if (tabs != null && tabs.size > 0) {
                for (i in tabs.indices) {
                    val tab = tabs[i]
                    if (tab.screen?.equals(activity.screenName, ignoreCase = true) == true) {
                        selectedPosition = i
                        break
                    }
                }
                // Older store tabs are still served under a separate screen name
                if (selectedPosition == -1 && activity.screenName.equals("SCREEN_STORE", ignoreCase = true)) {
                    for (i in tabs.indices) {
                        val tab = tabs[i]
                        if (tab.screen?.equals("SCREEN_STORE_OLD", ignoreCase = true) == true) selectedPosition = i
                    }
                }
                if (selectedPosition != -1 && selectedPosition < activity.binding.bottomView.menu.size()) {
                    activity.binding.bottomView.setSelectedItemId(BottomScreen.getInstance(tabs[selectedPosition].screen).value)
                }
            } else {
                ErrorLogger.logException(Exception("Error: Can't navigate to specific tab as tabs are empty"))
            }
        }
    }
}
