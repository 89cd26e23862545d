/*
 * Runs the parent home screen: a ViewPager of tab fragments controlled by a bottom navigation
 * menu, both built from a tab list that the view model delivers. observeViewModel receives the
 * tabs, caps them at five and passes them to populateBottomTabs. That method creates one fragment
 * per tab, adds menu items whose icons Glide fetches, and then links pager and menu in
 * setupViewPagerAndNav. Menu taps move the pager, and page changes swap tab icons, refresh list
 * fragments, clear badges and start lazy data loads. Notification and deeplink extras set tabName
 * and batchCode, which are read when fragments are built and when a posted selectTabFromScreen
 * picks the starting tab.
 */
package co.valmera.app.ui.parent.home

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import shared.app.core.utils.AnalyticsTracker as Analytics
import app.core.common.databinding.ActivityParentHomeBinding
import shared.app.core.ui.base.BaseFragment
import co.valmera.app.ui.base.ResourceStatus
import app.core.common.ui.guardian.batches.list.BatchesFragment
import shared.app.core.ui.parent.home.ParentHomeViewModel as HomeScreensViewModel
import app.core.common.ui.shared.EmptyFragment
import app.core.common.ui.shared.grow.GrowScreenFragment
import app.core.common.ui.shared.profile.SearchableFragment
import co.valmera.app.ui.shared.profile.batches.BatchesTabFragment
import co.valmera.app.ui.shared.profile.info.FilterFragment
import app.core.common.ui.shared.shop.ShopFragment
import app.core.common.ui.shared.store.StoreFragment
import app.shared.core.ui.common.utils.ViewUtils
import co.valmera.app.ui.shared.widgets.adapters.ProfilePagerAdapter
import app.ui.date.AppConstants
import shared.app.core.utils.DeeplinkNavigator
import app.ui.date.ErrorLogger
import app.ui.date.Logger
import app.core.common.utils.events.PlayerActionEvent
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chat.DbMessage
import co.valmera.app.data.model.chatV2.events.GlobalSocketEvent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.dynamiccards.Fixed.FixedModel
import co.valmera.app.data.model.tabs.BottomTabs
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.ui.base.BaseHomeActivity
import co.valmera.app.ui.common.chatV2.options.CategoryActivity
import co.valmera.app.ui.common.freeresources.FreeResourcesActivity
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
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import org.json.JSONObject

class ParentHomeActivity : BaseHomeActivity(), BatchesFragment.Listener,
                           TimeTableFragment.Listener,
                           ChatsListFragment.Listener,
                           FilterFragment.InfoTabListener,
                           BatchesTabFragment.BatchesTabListener,
                           SearchableFragment.Listener {
    lateinit var parentHomeViewModel: HomeScreensViewModel
    /**
     * Tab list from the last populateBottomTabs call; its positions match pager positions and the
     * order of menu items.
     */
    private var bottomTabs: ArrayList<BottomTabs>? = null
    /**
     * Screen key of the tab to open, set from intent extras or by handleUnreadCount, and matched
     * case-insensitively against tab screens in selectTabFromScreen.
     */
    private var tabName: String? = null
    /**
     * Batch code taken from a notification payload; it is passed to the batches fragment when that
     * fragment is created.
     */
    private var batchCode: String? = null
    /**
     * Message carried by a new-message notification, handed to the chats fragment when it is
     * created.
     */
    private var pendingMessage: DbMessage? = null
    lateinit var binding: ActivityParentHomeBinding
    /**
     * Pager position of the page shown last. onPageSelected reads it before overwriting it to know
     * which tab is being left, and onSocketEvent uses it to skip badging a chats tab that is
     * already visible.
     */
    private var currentTabPosition = 0

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        @SuppressLint("RestrictedApi")
        override fun onPageSelected(position: Int) {
            val bottomTabs = getBottomTabs()

            // Restore the unselected icon of the tab being left
            bottomTabs?.let {
                // Runs before currentTabPosition is updated, so it still points at the tab being
                // left and that tab gets its plain imageUrl back; handleBottomNavSelection sets
                // the selected icon on the new tab.
                loadMenuIcon(
                    it[currentTabPosition].imageUrl,
                    AppConstants.BottomTabOption.getInstance(it[currentTabPosition].screen).value)
            }

            currentTabPosition = position
            // Chats and timetable lists are reloaded on every page change, whichever page was
            // selected.
            notifyFragmentsRefresh()
            updateToolbar()
            val fragment = pagerAdapter.getItem(position) as BaseFragment
            val isGrowScreen = fragment is GrowScreenFragment
            // Any page other than the grow screen sends a pause event, so playback does not carry
            // on behind another tab.
            if (!isGrowScreen) {
                (getActivityContext().applicationContext as ValmeraApplication).eventBus.send(
                    PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
            }
            // Opening a tab clears its badge, such as the one onSocketEvent sets for new chat
            // messages.
            updateTabBadge(currentTabPosition, false)
            if (fragment is ChatsListFragment) {
                fragment.onTabSelected()
                onChatsTabOpened()
            } else if (fragment is StudentDashboardFragment) {
                fragment.onTabSelected()
                binding.fab.hide()
            } else if (isGrowScreen) {
                binding.fab.hide()
            } else if (fragment is StoreFragment) {
                binding.fab.hide()
            } else if (fragment is SearchableFragment) {
                binding.fab.hide()
            }

            // Lazy load: a page's data is fetched the first time it is shown, and only once its
            // fragment is attached.
            if (!fragment.isDataLoaded() && fragment.isAdded) {
                fragment.loadData()
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageScrollStateChanged(state: Int) {}
    }

    override fun getHomeBinding(): ActivityParentHomeBinding {
        return binding
    }

    override fun isChatsTabSelected(): Boolean {
        // Resolves the fragment at the pager's current item and checks its type.
        return ((pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment) is ChatsListFragment)
    }

    override fun getBottomTabs(): ArrayList<BottomTabs>? {
        return bottomTabs
    }

    override fun getHomeViewModel(): HomeScreensViewModel {
        return parentHomeViewModel
    }

    override fun onSearchQuery(name: String) {
        // Forwards the query only when the visible page is a SearchableFragment; other pages
        // ignore it.
        getCurrentFragment().run {
            if (this is SearchableFragment)
                this.search(name)
        }
    }

    override fun onFilterToggled(expand: Boolean) {
        getCurrentFragment().run {
            if (this is SearchableFragment)
                this.toggleFilter(expand)
        }
    }

    /**
     * A non-empty PARAM_TAB_NAME extra takes priority, so the notification type is then not read
     * at all. Otherwise the "type" extra picks the tab, and most types also read batchCode from
     * the JSON string in param_json_object; optString gives an empty string when the key is
     * missing. For example, type BATCH_TEST with {"batchCode":"B1"} gives batchCode B1 and tabName
     * BatchDetailsTestsFragment.TAG. Unknown types change nothing, and any exception, such as
     * malformed JSON, is logged and swallowed.
     */
    override fun handleNotificationIntent() {
        try {
            if (intent == null) return
            tabName = intent.getStringExtra("PARAM_TAB_NAME")
            if (ViewUtils.isNotEmpty(tabName)) return
            val notificationType = intent.getStringExtra("type")
            if (notificationType != null) {
                if (notificationType == AppConstants.NotificationType.BATCH_ANNOUNCEMENT.value) {
                    if (intent.getStringExtra("param_json_object") != null) {
                        batchCode = JSONObject(intent.getStringExtra("param_json_object")).optString("batchCode")
                    }
                    tabName = "AnnouncementHistoryFragment"
                } else if (notificationType == AppConstants.NotificationType.OFFLINE_PAY.value) {
                    handleOfflinePayment()
                } else if (notificationType == AppConstants.NotificationType.BATCH_ATTENDANCE.value || notificationType == AppConstants.NotificationType.CLASS_FEEDBACK.value) {
                    if (intent.getStringExtra("param_json_object") != null) {
                        batchCode = JSONObject(intent.getStringExtra("param_json_object")).optString("batchCode")
                    }
                    tabName = StudentAttendanceFragment.TAG
                } else if (notificationType == AppConstants.NotificationType.TEST_MARKS.value) {
                    if (intent.getStringExtra("param_json_object") != null) {
                        batchCode = JSONObject(intent.getStringExtra("param_json_object")).optString("batchCode")
                    }
                    tabName = BatchDetailsTestsFragment.TAG
                } else if (notificationType == AppConstants.NotificationType.BATCH_TEST.value) {
                    if (intent.getStringExtra("param_json_object") != null) {
                        batchCode = JSONObject(intent.getStringExtra("param_json_object")).optString("batchCode")
                    }
                    tabName = BatchDetailsTestsFragment.TAG
                } else if (notificationType == AppConstants.NotificationType.BATCH_TIMING.value) {
                    if (intent.getStringExtra("param_json_object") != null) {
                        batchCode = JSONObject(intent.getStringExtra("param_json_object")).optString("batchCode")
                    }
                    // Timing notifications keep the batch code but clear tabName, so no tab
                    // selection is scheduled for them.
                    tabName = null
                } else if (notificationType == AppConstants.NotificationType.NEW_MESSAGE.value) {
                    pendingMessage = intent.getParcelableExtra<DbMessage>(
                        "param_message")
                    tabName = AppConstants.TabKey.CHATS.value
                } else if (notificationType == AppConstants.NotificationType.RESOURCE_ADDED.value) {
                    if (intent.getStringExtra("param_json_object") != null) {
                        batchCode = JSONObject(intent.getStringExtra("param_json_object")).optString("batchCode")
                    }
                    tabName = ResourcesFragment.TAG
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.log("Handle notification ERROR : ")
            e.printStackTrace()
        }
    }

    fun showCategoryActivityOnce() {
        // The application-wide flag is cleared before the activity starts, so the category screen
        // opens once until something sets the flag again.
        if ((application as ValmeraApplication).isChatCategoryPending) {
            (application as ValmeraApplication).isChatCategoryPending = false
            val intent = Intent(getActivityContext(), CategoryActivity::class.java)
            startActivity(intent)
        }
    }

    fun onHashChanged(hash: String) {
        // Hash changes need no handling on the parent home screen
    }

    fun notifyFragmentsRefresh() {
        // Walks every page, not only the visible one; only chats and timetable fragments react.
        val len = pagerAdapter.count
        if (len > 0) {
            for (i in 0 until len) {
                when (val fragment = pagerAdapter.getItem(i)) {
                    is BatchesFragment -> {
                        // do nothing
                    }
                    is ChatsListFragment -> {
                        fragment.refreshList()
                    }
                    is TimeTableFragment -> {
                        fragment.refreshList()
                    }
                    else -> {

                    }
                }
            }
        }
    }

    fun loadMenuIcon(url: String?, menuItemId: Int) {
        // Glide loads the icon as a bitmap with override(48), which sizes it to 48 by 48 pixels.
        // The target looks the item up by id when the bitmap arrives, so an id that is no longer
        // in the menu is skipped.
        Glide.with(baseContext).applyDefaultRequestOptions(
            RequestOptions().override(48)).asBitmap().load(
            url)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap,
                                             transition: Transition<in Bitmap>?) {
                    val item: MenuItem? = binding.bottomView.menu.findItem(menuItemId)
                    if (item != null) {
                        item.icon = BitmapDrawable(resources, resource)
                    }
                }

                // The retry goes through MenuIconTarget, which only handles success, so a second
                // failure leaves the item's icon as it was.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    // Retry the icon over plain http
                    Glide.with(baseContext).asBitmap()
                        .load(url?.replace("https://", "http://", false))
                        .into(MenuIconTarget(this@ParentHomeActivity, menuItemId))
                }
            })
    }

    fun highlightTab(tabs: BottomTabs) {
        // indexOf relies on BottomTabs equality; the method returns early only when no tab list
        // has been set.
        val tabPosToHighlight = getBottomTabs()?.indexOf(tabs) ?: return
        val bottomNavigationView = binding.bottomView

        val menu = bottomNavigationView.menu
        val menuItem: MenuItem = menu.getItem(tabPosToHighlight)

        // getOrCreateBadge reuses an existing badge for the item id, so repeated highlights do not
        // stack badges.
        val badgeDrawable: BadgeDrawable =
            bottomNavigationView.getOrCreateBadge(menuItem.itemId)
        badgeDrawable.isVisible = true
        badgeDrawable.backgroundColor = Color.GREEN
    }

    fun updateTabBadge(position: Int, visible: Boolean) {
        // The position is a menu index; callers pass pager positions, which line up because menu
        // items are added in tab order.
        val itemId = binding.bottomView.menu.getItem(position).itemId
        binding.bottomView.getOrCreateBadge(itemId).isVisible = visible
        binding.bottomView.getOrCreateBadge(itemId).backgroundColor = Color.GREEN
    }

    fun openFreeResourcesIfNeeded() {
        // Only a SCREEN_MATERIAL activity extra, in any letter case, opens the free resources
        // screen, passing on the tab name and video id extras.
        val activity = intent.getStringExtra("PARAM_ACTIVITY_NAME")
        if (activity != null && activity.equals("SCREEN_MATERIAL", true)) {
            FreeResourcesActivity.start(
                this,
                intent.getStringExtra("PARAM_TAB_NAME"),
                intent.getStringExtra("PARAM_VIDEO_ID")
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityParentHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The view model must exist before observeViewModel, which reaches it through
        // getHomeViewModel.
        initViewModel()
        setupHome()
        openFreeResourcesIfNeeded()
        // Tabs arrive through the observer, so pager and menu stay empty until tabsLiveData
        // delivers a success.
        observeViewModel()
    }

    override fun onStop() {
        super.onStop()
        (getActivityContext().applicationContext as ValmeraApplication).eventBus.send(
            PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_STOP, null))
    }

    override fun onPause() {
        super.onPause()
        (getActivityContext().applicationContext as ValmeraApplication).eventBus.send(
            PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
    }

    /**
     * Leaving the screen for good sends a pause event, not a stop event.
     */
    override fun onDestroy() {
        super.onDestroy()
        (getActivityContext().applicationContext as ValmeraApplication).eventBus.send(
            PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_PAUSE, null))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so handleNotificationIntent and the other extra
        // readers see the new extras rather than the launch ones.
        setIntent(intent)
        handleNotificationIntent()
        // Only the tab selection is redone here; fragments already built keep the arguments they
        // were created with.
        if (tabName != null) scheduleTabSelection()
    }

    override fun onResume() {
        super.onResume()
        (getActivityContext().applicationContext as ValmeraApplication).eventBus.send(
            PlayerActionEvent(AppConstants.PlayerAction.PLAYER_ACTION_RESUME, null))
    }

    override fun onReloadRequested() {
        reloadData()
    }

    override fun onSocketEvent(event: GlobalSocketEvent?) {
        super.onSocketEvent(event)
        // Only chat "message" events count, compared case-insensitively; a null context or type is
        // ignored.
        if (event != null && event.context != null && event.context.equals("chat", true)
            && event.type != null && event.type.equals("message", true)) {
            val chatsTabPosition: Int? = getBottomTabs()?.let { getTabIndex("SCREEN_CHATS", it) }
            if (ViewUtils.isNotNull(chatsTabPosition)) {
                // A chats tab that is already showing gets no badge.
                if (chatsTabPosition != currentTabPosition && chatsTabPosition != null) {
                    updateTabBadge(chatsTabPosition, true)
                }
            }
        }
    }

    override fun onFabClicked() {
        try {
            // The current pager position gives the fragment, and only batches and chats pages
            // respond; errors are logged, not rethrown.
            val curFragment = pagerAdapter.getItem(binding.viewPagerHome.currentItem)
            if (curFragment is BatchesFragment) {
                showMessage(getString(R.string.label_warning_only_student_can_request_batch))

            } else if (curFragment is ChatsListFragment) {
                curFragment.onFabClicked()
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    fun openBatchDeeplink() {
        val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
        var tabName = intent.getStringExtra("PARAM_BATCH_TAB_NAME")
        val lastVideoId = intent.getStringExtra("PARAM_VIDEO_ID")
        // A missing or empty batch tab extra defaults to OVERVIEW; nothing is opened without a
        // non-empty batch code.
        if (tabName == null || tabName.isEmpty()) {
            tabName = "OVERVIEW"
        }
        if (ViewUtils.isNotEmpty(batchCode)) {
            // Routed as SCREEN_BATCH_DETAILS with paramOne the batch code, paramTwo the tab and
            // paramThree the last video id, and no data manager.
            val deeplinkModel =
                DeeplinkModel()
            deeplinkModel.screen = "SCREEN_BATCH_DETAILS"
            deeplinkModel.paramOne = batchCode
            deeplinkModel.paramTwo = tabName
            deeplinkModel.paramThree = lastVideoId
            DeeplinkNavigator.navigate(this, deeplinkModel,
                                       null)
        }
    }

    override fun onPullRefresh() {
        getHomeViewModel().onRefresh()
    }

    fun setupViewPagerAndNav() {
        binding.viewPagerHome.addOnPageChangeListener(pageChangeListener)
        // A pending tab from the intent is selected after the current UI pass.
        if (tabName != null) {
            scheduleTabSelection()
            // A batch code extra also asks the view model for that batch's details.
            if (intent.hasExtra("PARAM_BATCH_CODE")) {
                val batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
                if (ViewUtils.isNotEmpty(batchCode)) {
                    parentHomeViewModel.fetchBatchDetails(batchCode)
                }
            }
        }

        // Menu selections go through handleBottomNavSelection, which moves the pager.
        binding.bottomView.setOnNavigationItemSelectedListener { handleBottomNavSelection(it) }
        // The listener is attached only here, so a starting page past the first is run through
        // onPageSelected by hand.
        if (binding.viewPagerHome.currentItem > 0) {
            pageChangeListener.onPageSelected(binding.viewPagerHome.currentItem)
        }

        // Assigning selectedItemId marks the menu item of the current page and also calls the
        // selection listener set above, so the pager and icon follow it.
        val selectedTab = getBottomTabs()?.get(binding.viewPagerHome.currentItem)
        selectedTab?.let {
            binding.bottomView.selectedItemId =
                AppConstants.BottomTabOption.getInstance(selectedTab.screen).value
        }

    }

    fun setBottomTabs(bottomTab: ArrayList<BottomTabs>?) {
        this.bottomTabs = bottomTab
    }

    private fun handleBottomNavSelection(menuItem: MenuItem): Boolean {
        // The properties map is sent empty; the tab name goes only into the trackEvent label.
        val eventProperties: HashMap<String, Any> = HashMap()
        // Menu item ids are BottomTabOption values, set when the items are added, so getInstance
        // maps the id back to its option.
        val bottomTabOption = AppConstants.BottomTabOption.getInstance(menuItem.itemId)
        // The pager position is found by the option's name, which is the screen key passed to
        // addFragment.
        binding.viewPagerHome.setCurrentItem(
            pagerAdapter.getPositionByTitle(bottomTabOption.getName()), true)

        // The first tab whose screen equals the option name has its selectedImageUrl loaded as the
        // icon.
        getBottomTabs()?.firstOrNull { it.screen != null && it.screen == bottomTabOption.getName() }
            ?.let { loadMenuIcon(it.selectedImageUrl, menuItem.itemId) }

        when (bottomTabOption) {
            AppConstants.BottomTabOption.BATCHES -> {
                AppConstants.trackEvent(this, "Batches tab click")
            }
            AppConstants.BottomTabOption.HOME -> {
                AppConstants.trackEvent(this, "Home Tab click")
            }
            AppConstants.BottomTabOption.STORE -> {
                AppConstants.trackEvent(this, "Store click tutor")
            }
            AppConstants.BottomTabOption.CHATS -> {
                AppConstants.trackEvent(this, "Chats tab click")
            }
            AppConstants.BottomTabOption.REPORTS -> {
                AppConstants.trackEvent(this, "Reports tab click")
            }
            else -> {}
        }
        Analytics.logEvent(this, eventProperties)
        // Returning true lets the navigation view show the item as selected.
        return true
    }

    private fun selectTabFromScreen() {
        val bottomTabs = getBottomTabs()
        // This runs from a post, so the tabs may still be missing; that case is logged and
        // skipped.
        if (bottomTabs.isNullOrEmpty()) {
            ErrorLogger.logException(java.lang.Exception("Error: Can't navigate to specific tab as tabs are empty"))
            return
        }

        var tabToShow = -1
        // The first case-insensitive screen match wins.
        for (i in bottomTabs.indices) {
            val bottomTabItem = bottomTabs[i]
            if (bottomTabItem.screen != null && bottomTabItem.screen.equals(
                    tabName,
                    ignoreCase = true)) {
                tabToShow = i
                break
            }
        }

        // When nothing matches, a SCREEN_STORE request falls back to the SCREEN_STORE_OLD tab, and
        // with no break the last such tab wins. For example, tabs [SCREEN_HOME, SCREEN_STORE_OLD]
        // with tabName "screen_store" give tabToShow 1.
        if (tabToShow == -1) {
            if (tabName.equals("SCREEN_STORE", ignoreCase = true)) {
                for (i in bottomTabs.indices) {
                    val bottomTabItem = bottomTabs[i]
                    if (bottomTabItem.screen != null && bottomTabItem.screen.equals(
                            "SCREEN_STORE_OLD",
                            ignoreCase = true)) {
                        tabToShow = i
                    }
                }
            }
        }
        // Tabs past the fifth have no menu item, so the index is checked against the menu size;
        // assigning selectedItemId runs handleBottomNavSelection, which moves the pager.
        if (tabToShow != -1 && tabToShow < binding.bottomView.menu.size()) {
            binding.bottomView.selectedItemId =
                AppConstants.BottomTabOption.getInstance(bottomTabs[tabToShow].screen).value
        }
    }

    /**
     * The cast assumes every page is a BaseFragment.
     */
    private fun getCurrentFragment(): BaseFragment {
        return pagerAdapter.getItem(binding.viewPagerHome.currentItem) as BaseFragment
    }

    /**
     * A null list leaves the screen as it is. Each tab gets a pager fragment keyed by its screen
     * name, but only the first five get menu items.
     */
    fun populateBottomTabs(tabs: ArrayList<BottomTabs>?, fixedModel: FixedModel?) {
        tabs ?: return

        setBottomTabs(tabs)

        val bottomNavigationgView = binding.bottomView
        val menu = bottomNavigationgView.menu

        tabs.forEach {
            // The next pager slot is the adapter's current count; a new fragment is built only
            // when findFragment returns none for that slot.
            var fragment = ProfilePagerAdapter.findFragment(supportFragmentManager,
                                       binding.viewPagerHome.id,
                                       pagerAdapter.count)
            if (fragment == null) {
                // Unknown screen keys get an EmptyFragment, so pager positions stay aligned with
                // tab positions.
                when (it.screen) {
                    "SCREEN_HOME" -> {
                        fragment = GrowScreenFragment.newInstance(
                            it.query, fixedModel, false, it.screen)
                    }
                    "SCREEN_PROFILE" -> {
                        fragment = SearchableFragment.newInstance(getHomeViewModel().currentUser.id,
                                                              "")
                    }
                    "SCREEN_BATCHES" -> {
                        fragment = BatchesFragment.newInstance(batchCode, tabName)
                    }
                    "SCREEN_TIMETABLE" -> {
                        fragment = TimeTableFragment.newInstance()
                    }
                    "SCREEN_CHATS" -> {
                        fragment = ChatsListFragment.newInstance(pendingMessage)
                    }
                    "SCREEN_REPORTS_TUTOR" -> {
                        fragment = StudentDashboardFragment.newInstance()
                    }
                    "SCREEN_GROW" -> {
                        fragment =
                            GrowScreenFragment.newInstance(it.query, fixedModel,
                                                                      false)
                    }
                    "SCREEN_STORE" -> {
                        fragment =
                            StoreFragment.newInstance(it.query,
                                                                 false)
                    }
                    "SCREEN_STORE_OLD" -> {
                        fragment = ShopFragment.newInstance("")

                    }
                    else -> {
                        fragment = EmptyFragment()
                    }
                }

            }
            pagerAdapter.addFragment(fragment, it.screen)
            // The bottom navigation holds at most five items; later tabs are paged but have no
            // menu entry.
            if (menu.size() < 5) {
                // The item id is the tab's BottomTabOption value; handleBottomNavSelection and
                // selectTabFromScreen depend on this mapping.
                menu.add(0, AppConstants.BottomTabOption.getInstance(it.screen).value, 0, it.name)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                // After the add, a menu size of 1 means this is the first item, which starts
                // selected and so gets the selected icon; the rest get the plain one.
                loadMenuIcon(
                    if (menu.size() == 1) it.selectedImageUrl else it.imageUrl,
                    AppConstants.BottomTabOption.getInstance(it.screen).value)

                // The item view just added is the last child of the navigation's menu view, at
                // index size minus one.
                val menuView: BottomNavigationMenuView =
                    bottomNavigationgView.getChildAt(0) as BottomNavigationMenuView
                val itemView: BottomNavigationItemView =
                    menuView.getChildAt(menu.size() - 1) as BottomNavigationItemView
                // A tab marked new gets the view_new_badge layout added onto its item view.
                if (it.isNew == AppConstants.ChatOption.YES.value) {
                    val v = LayoutInflater.from(this).inflate(
                        R.layout.view_new_badge, menuView, false)
                    itemView.addView(v)
                }

                if (ViewUtils.isTrue(it.isHighlighted)) {
                    highlightTab(it)
                }
            }

        }

        // The adapter is set only after every fragment is added, and an offscreenPageLimit equal
        // to the page count keeps all pages alive while switching.
        binding.viewPagerHome.adapter = pagerAdapter
        binding.viewPagerHome.offscreenPageLimit = pagerAdapter.count
        binding.tabLayout.setupWithViewPager(binding.viewPagerHome)
        setupViewPagerAndNav()

        // The FAB is hidden when the starting page is a profile, store, grow or home screen; other
        // screens leave it as it is.
        val curFragment = binding.viewPagerHome.currentItem
        when (tabs[curFragment].screen) {
            "SCREEN_PROFILE" -> {
                binding.fab.hide()
            }
            "SCREEN_STORE_OLD" -> {
                binding.fab.hide()
            }
            "SCREEN_STORE" -> {
                binding.fab.hide()
            }
            "SCREEN_GROW" -> {
                binding.fab.hide()
            }
            "SCREEN_HOME" -> {
                binding.fab.hide()
            }
        }

        // The starting page gets its data loaded directly here, and any failure is logged.
        try {
            val fragment: Fragment =
                pagerAdapter.getItem(binding.viewPagerHome.currentItem)
            if (fragment is BaseFragment && fragment.isAdded) {
                fragment.loadData()
            }
        } catch (e: java.lang.Exception) {
            ErrorLogger.logException(e)
        }


    }

    private fun observeViewModel() {
        getHomeViewModel().tabsLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // A success with null data, a null response body or a null tab list is
                    // dropped.
                    val response = (it.data as BottomTabsResponse?) ?: return@observe
                    val tabs =
                        (response.data ?: return@observe).tabs ?: return@observe
                    // More than five tabs are cut to the first five and copied into a new
                    // ArrayList; the subscription data goes in as the FixedModel for home and grow
                    // fragments.
                    if (ViewUtils.isGreaterThan(tabs.size, 5)) {
                        populateBottomTabs(ArrayList(tabs.subList(0, 5)),
                                           (it.data as BottomTabsResponse).data?.subscription)
                    } else {
                        populateBottomTabs(tabs,
                                           (it.data as BottomTabsResponse).data?.subscription)
                    }
                }
                ResourceStatus.ERROR -> {
                    hideLoading()
                }
                else -> {}
            }
        }

        getHomeViewModel().batchCheckLiveData.observe(this) {
            when (it.status) {
                ResourceStatus.LOADING -> showLoading()
                ResourceStatus.SUCCESS -> {
                    hideLoading()
                    // The success payload is an unread count held as a string and parsed to an
                    // int.
                    val unreadCount = (it.data as String?) ?: return@observe
                    handleUnreadCount(Integer.parseInt(unreadCount))
                }
                ResourceStatus.ERROR -> hideLoading()
                else -> {}
            }
        }

        getHomeViewModel().openCategoryLiveData.observe(
            this) {
            // openCategoryLiveData holds a Boolean, and only true opens the category screen.
            if (it == true) {
                showCategoryActivityOnce()
            }
        }

        getHomeViewModel().surveyHashLiveData.observe(this) {
            onHashChanged(it)
        }

        getHomeViewModel().deeplinkLiveData.observe(this) {
            // Deeplinks from the view model are routed with its data manager, unlike
            // openBatchDeeplink, which passes null.
            DeeplinkNavigator.navigate(this, it,
                                       getHomeViewModel().dataManager)
        }

    }

    /**
     * Zero unread opens the batch details deeplink from the intent; any other count sends the user
     * to the home tab.
     */
    fun handleUnreadCount(unreadCount: Int) {
        if (unreadCount == 0) {
            openBatchDeeplink()
        } else {
            tabName = "SCREEN_HOME"
            scheduleTabSelection()
        }
    }

    fun scheduleTabSelection() {
        // post defers the selection to a later pass of the UI thread, after the pager and menu set
        // up in this pass exist.
        binding.viewPagerHome.post { selectTabFromScreen() }
    }

    fun initViewModel() {
        // The view model comes from vmFactory and is scoped to this activity.
        parentHomeViewModel =
            ViewModelProvider(this, vmFactory)[HomeScreensViewModel::class.java]
        activityComponent.inject(this)
    }


}
