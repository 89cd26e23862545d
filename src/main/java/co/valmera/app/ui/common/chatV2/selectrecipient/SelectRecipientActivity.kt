/*
 * Lets the user pick chat recipients from a paged, searchable and filterable list, then acts on
 * the pick according to the chat type in the launching intent. Depending on that type it opens a
 * one-to-one chat, passes the selection to the broadcast or group creation screen, or asks the
 * presenter to add participants to an existing conversation. onCreate reads the extras, builds the
 * toolbar, adapter, search box and buttons, then asks the presenter for the filters and the first
 * page. The presenter answers through onUsersLoaded and onFiltersLoaded. Search text passes
 * through a 750 ms debounce, and reaching the last row fetches the next page. The four filter maps
 * are shared with FilterBottomSheet and sent as id sets with every fetch. Results from the
 * broadcast (101) and group (100) screens either restore the adapter's selection or close this
 * screen with RESULT_OK.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.AppDownloads
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.chatV2.createBroadcast.CreateBroadcastActivity
import co.valmera.app.ui.common.chatV2.createGroup.CreateGroupActivity
import co.valmera.mark.R
import shared.app.core.ViewIds
import co.valmera.app.navigation.chat.ChatNavigator
import co.valmera.app.ui.base.ActivityComponent
import app.ui.date.AppConstants
import io.reactivex.disposables.Disposable as b_2
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Acts as the view for SelectRecipientPresenter, which calls back into onUsersLoaded,
 * onFiltersLoaded and finishWithResult.
 */
class SelectRecipientActivity : BaseActivity(), SelectRecipientView {

    /**
     * Filled by injectPresenter, so nothing may touch it before that call in onCreate.
     */
    @Inject
    lateinit var presenter: SelectRecipientPresenter<SelectRecipientView>

    private var recipientAdapter: RecipientAdapter? = null
    private var searchEditText: EditText? = null
    /**
     * Receives the trimmed search text on every keystroke. It is created in onCreate before
     * setupSearch wires the TextWatcher, and completed in onDestroy.
     */
    private var searchSubject: io.reactivex.subjects.PublishSubject<String>? = null
    /**
     * Holds the Disposable of the debounced search pipeline so onDestroy can stop it.
     */
    private var subscription: b_2? = null
    private var appDownloads: AppDownloads? = null
    private var filterBottomSheet: FilterBottomSheet? = null
    /**
     * The filter option lists are filled by onFiltersLoaded and swapped out wholesale by
     * applyFilters.
     */
    private var recipientTypes: ArrayList<UserType> = ArrayList()
    private var batchTypes: ArrayList<UserType> = ArrayList()
    private var courseTypes: ArrayList<UserType> = ArrayList()
    private var appDownloadTypes: ArrayList<UserType> = ArrayList()
    /**
     * Chosen filter values keyed by id. Only the keys are sent to the presenter, copied into fresh
     * HashSets on every fetch. The same map objects are handed to FilterBottomSheet when it is
     * built.
     */
    private var recipientsMap: HashMap<Int, UserType> = HashMap()
    private var batchesMap: HashMap<Int, UserType> = HashMap()
    private var coursesMap: HashMap<Int, UserType> = HashMap()
    private var appDownloadsMap: HashMap<Int, UserType> = HashMap()
    /**
     * Set by onFiltersLoaded. Until then, a tap on the filter bar triggers another fetch instead
     * of opening the sheet.
     */
    private var filtersLoaded: Boolean = false
    private var selectedUsers = ArrayList<ChatUser>()
    /**
     * Decides the title, header, button label, menu visibility and what Next does. An extra_type
     * extra holding null becomes "", which matches no case and is treated like the multi-select
     * types.
     */
    private var chatType: String = "start_a_conversation"
    private var groupName: String? = ""
    private var conversationId: String? = null
    /**
     * The user count the presenter reports in onUsersLoaded, -1 before the first load. In
     * broadcast select-all mode it is the base the unselected users are subtracted from.
     */
    private var selectedCount: Int = -1
    /**
     * -1 means no upper limit; any other value is checked when a group is created and shown in the
     * header.
     */
    private var maxRecipients = -1
    private var isCourseChat: Boolean = false
    private var attachments: ArrayList<Attachment>? = ArrayList()
    private var message: String? = ""
    private var selectAllItem: MenuItem? = null
    /**
     * isAllSelected is the select-all state sent to the broadcast screen. selectAllChecked below
     * mirrors the adapter's onSelectAllChanged callback and drives the menu title.
     */
    private var isAllSelected = false
    private var title: String? = null

    private var selectAllChecked = false


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multiple_selection)
        // Must run before setupButtons, which asks the presenter whether filters are enabled.
        injectPresenter()
        //get extras
        if (intent.hasExtra("extra_selected_items")) {
            // Copied into a new ArrayList, which is later handed to the adapter as the preselected
            // users.
            selectedUsers =
                ArrayList(intent.getParcelableArrayListExtra<ChatUser>("extra_selected_items"))
        }
        if (intent.hasExtra("extra_message")) {
            message =
                intent.getStringExtra("extra_message")
        }
        if (intent.hasExtra("extra_attachment")) {
            attachments =
                intent.getParcelableArrayListExtra("extra_attachment")
        }


        if (intent.hasExtra("PARAM_CONVERSATION_ID")) {
            conversationId = intent.getStringExtra("PARAM_CONVERSATION_ID")
        }

        if (intent.hasExtra("extra_title")) {
            title = intent.getStringExtra("extra_title")
        }

        if (intent.hasExtra("extra_type")) {
            // An extra holding null becomes "", so chatType is never null.
            chatType = intent.getStringExtra("extra_type") ?: ""
        }

        if (intent.hasExtra("extra_is_course_chat")) {
            isCourseChat = intent.getBooleanExtra("extra_is_course_chat", false)
        }

        // Every multi-select mode shows a "selected 0" header until the adapter reports a count.
        if (chatType != "start_a_conversation") {
            findViewById<TextView>(ViewIds.tv_header).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.tv_header).text = String.format(Locale.getDefault(), getString(R.string.selected_zero_caps))
        }

        // Computed after chatType is final; setupToolbar below puts it in the action bar.
        title = when (chatType) {
            "broadcast" -> getString(R.string.select_recipients)
            "start_group_chat" -> getString(R.string.add_participants)
            "update_group_chat" -> getString(R.string.add_participants)
            "start_a_conversation" -> getString(R.string.select_recipient)
            else -> getString(R.string.select_recipients)
        }

        // Order matters here. The toolbar needs the title, the subject must exist before
        // setupSearch attaches the watcher, and the adapter must exist before any onUsersLoaded
        // callback reaches it.
        setupToolbar()
        searchSubject = io.reactivex.subjects.PublishSubject.create()
        setNoChatVisible(false)
        setupRecipientList()
        setupSearch()
        setupButtons()
        // Typing "ann" quickly produces one onSearchQuery("ann") 750 ms after the last key.
        // Results are observed on the main thread, and errors are only printed.
        subscription = searchSubject
            ?.debounce(750L, TimeUnit.MILLISECONDS)
            ?.subscribeOn(io.reactivex.schedulers.Schedulers.io())
            ?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            ?.subscribe({ text -> onSearchQuery(text) }, { e -> logError(e) })
        // filtersLoaded is still false on a fresh activity, so the filters are always requested
        // here.
        if (!filtersLoaded) presenter.fetchFilters(false, null, null)
        // Loads the first page with the current search text and four empty filter sets.
        presenter.fetchRecipients(conversationId, true, searchEditText?.text.toString(), HashSet(), HashSet(), HashSet(), HashSet())

        // Runs after setupRecipientList, so the adapter exists to receive the preselection.
        if (intent.hasExtra("broadcast_deeplink")) {
            preselectBroadcastUsers()
        }
    }

    /**
     * Turns the deeplink's extra_selected_items into a userId-keyed map and installs it as both
     * the selected and the broadcast-selected set. It also pushes the current isAllSelected, which
     * is still false when called from onCreate, and redraws the list.
     */
    fun preselectBroadcastUsers() {
        val selectedBroadcastUsers: HashMap<Int, ChatUser> = HashMap()
        val users = ArrayList(intent.getParcelableArrayListExtra<ChatUser>("extra_selected_items"))


        if (intent.hasExtra("extra_message")) {
            message = intent.getStringExtra("extra_message")
        }

        for (user in users) {
            // If two users share a userId, the later one replaces the earlier.
            selectedBroadcastUsers[user.userId] = user
        }
        recipientAdapter?.setSelectedItems(selectedBroadcastUsers)
        recipientAdapter?.setSelectedBroadcastItems(selectedBroadcastUsers)
        recipientAdapter?.setAllSelected(isAllSelected)
        recipientAdapter?.notifyDataSetChanged()

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_single_option, menu)

        selectAllItem = menu.findItem(R.id.option_1)
        // The menu is rebuilt after invalidateOptionsMenu, so the title follows the latest
        // selectAllChecked value.
        if (selectAllChecked) selectAllItem?.title = getString(R.string.unselect_all_caps)
        else selectAllItem?.title = getString(R.string.select_all_caps)
        return true
    }


    override fun onDestroy() {
        super.onDestroy()
        searchSubject?.onComplete()
        // The local copy lets Kotlin smart-cast the mutable property for the null and isDisposed
        // checks.
        val subscription = subscription
        if (subscription != null && !subscription.isDisposed) subscription.dispose()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.option_1 -> {
                toggleSelectAll()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * While a search is active, only the adapter's selection of the shown results is toggled and
     * isAllSelected is left unchanged. Otherwise isAllSelected becomes the opposite of
     * selectAllChecked. For example, false gives true, and updateSelectAllUi(true) selects
     * everything.
     */
    fun toggleSelectAll() {
        if (recipientAdapter?.isSearchActive() == true) {
            recipientAdapter?.selectAll(!selectAllChecked)
        } else {
            isAllSelected = !selectAllChecked
            updateSelectAllUi(isAllSelected)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val item = menu?.findItem(R.id.option_1)
        // The select-all item exists only in broadcast mode; the comparison ignores case.
        item?.isVisible = chatType.equals("broadcast", true)
        return true
    }

    fun setupButtons() {
        // The filter bar is hidden when the presenter disables filters and for course chats; its
        // click listener is attached either way.
        if (!presenter.isFilterEnabled()) {
            findViewById<LinearLayout>(ViewIds.filters_layout).visibility = View.GONE
        }
        if (isCourseChat) {
            findViewById<LinearLayout>(ViewIds.filters_layout).visibility = View.GONE
        }
        findViewById<LinearLayout>(ViewIds.filters_layout).setOnClickListener { onFilterClicked(it) }
        // An existing group finishes here with Done; every other mode moves on with Next.
        findViewById<Button>(ViewIds.btn_create_batch_announcement).text = if (chatType == "update_group_chat") getString(R.string.done) else getText(R.string.label_next)
        findViewById<Button>(ViewIds.btn_create_batch_announcement).setOnClickListener { onNextClicked(it) }
    }

    private fun onFilterClicked(view: View?) {
        // Filters that are not loaded yet are only requested. onFiltersLoaded builds the sheet but
        // does not show it, so a second tap opens it.
        if (!filtersLoaded) presenter.fetchFilters(false, null, null)
        else showFilterSheet()
    }

    fun showFilterSheet() {
        // Does nothing while filterBottomSheet is still null.
        filterBottomSheet?.show(supportFragmentManager, "FILTER_BOTTOM_SHEET")
    }


    private fun onNextClicked(view: View) {
        // Broadcast skips the non-empty check because its own computed count below decides.
        if (recipientAdapter!!.selectedItems().size > 0 || chatType == "broadcast") {
            val intent: Intent
            when {
                chatType == "broadcast" -> {
                    // In select-all mode the count is the presenter's total minus the exclusions;
                    // for example 120 - 5 unselected = 115. Otherwise it is the broadcast-selected
                    // size minus the exclusions; for example 8 - 2 = 6. This local shadows the
                    // field.
                    val selectedCount = if (isAllSelected) this.selectedCount - (recipientAdapter?.unselectedItems()?.size
                            ?: 0) else (recipientAdapter?.selectedBroadcastItems()?.size
                            ?: 0) - (recipientAdapter?.unselectedItems()?.size ?: 0)
                    if (selectedCount > 0) {
                        intent = Intent(this, CreateBroadcastActivity::class.java)
                        val selectedList = ArrayList<ChatUser>()
                        // In select-all mode the selected list stays empty; the receiver gets the
                        // flag and the unselected exclusions instead.
                        if (!isAllSelected) {
                            recipientAdapter?.selectedBroadcastItems()?.forEach {
                                selectedList.add(it.value)
                            }
                        }
                        val unSelectedList = ArrayList<ChatUser>()
                        recipientAdapter?.unselectedItems()?.forEach {
                            unSelectedList.add(it.value)
                        }
                        // The keys of each filter map are flattened into lists, so the broadcast
                        // screen receives the same audience criteria used for the fetch.
                        val batchList = ArrayList<Int>()
                        batchesMap.forEach {
                            batchList.add(it.key)
                        }

                        val courseList = ArrayList<Int>()
                        coursesMap.forEach {
                            courseList.add(it.key)
                        }

                        val userList = ArrayList<Int>()
                        recipientsMap.forEach {
                            userList.add(it.key)
                        }

                        val appDownloadsList = ArrayList<Int>()
                        appDownloadsMap.forEach {
                            appDownloadsList.add(it.key)
                        }

                        intent.putExtra("PARAM_SELECTED_LIST", selectedList)
                        intent.putExtra("PARAM_UNSELECTED_LIST", unSelectedList)
                        intent.putExtra("PARAM_IS_ALL_SELECTED", isAllSelected)
                        intent.putExtra("PARAM_SELECTED_COUNT", selectedCount)
                        intent.putExtra("PARAM_BATCH_IDS", batchList)
                        intent.putExtra("PARAM_COURSE_IDS", courseList)
                        intent.putExtra("PARAM_USER_IDS", userList)
                        intent.putExtra("PARAM_APPDOWNLOADS_IDS", appDownloadsList)
                        intent.putExtra("extra_message", message)
                        intent.putExtra("extra_attachment", attachments)

                        // Request code 101 is handled by the broadcast branch of onActivityResult.
                        startActivityForResult(intent, 101)
                    } else {
                        Toast.makeText(this, getString(R.string.select_recipients), Toast.LENGTH_LONG).show()
                    }
                }
                chatType == "start_group_chat" -> {
                    // When the presenter requires a minimum, fewer than 2 selected users blocks
                    // group creation.
                    if (presenter.requiresMinimumParticipants() && (recipientAdapter?.selectedItems()?.size ?: 0) < 2) {
                        showError(getString(R.string.we_need_atleast_3_participants_in_gp))
                        return
                    }
                    // With maxRecipients 10, selecting 11 users shows the limit error and stops.
                    if (maxRecipients != -1 && (recipientAdapter?.selectedItems()?.size ?: 0) > maxRecipients) {
                        showError(getString(R.string.max_recipientAllowed_participants_in_gp, maxRecipients))
                        return
                    }

                    intent = Intent(this, CreateGroupActivity::class.java)
                    // The current groupName is sent along, so a name returned earlier by
                    // CreateGroupActivity is shown again.
                    intent.putExtra("PARAM_UI_TYPE", 1)
                    intent.putExtra("PARAM_PARTICIPANT_LIST", recipientAdapter?.selectedItems())
                    intent.putExtra("PARAM_GROUP_NAME", groupName)
                    startActivityForResult(intent, 100)
                }
                chatType == "update_group_chat" -> {
                    // Adding to an existing group opens no screen; the selected users go straight
                    // to the presenter.
                    presenter.updateGroupParticipants(conversationId, recipientAdapter?.selectedItems(), AppConstants.ChatOption.YES.value)
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.select_recipients), Toast.LENGTH_LONG).show()
        }
    }

    private fun onSearchQuery(s: String) {
        // Each search restarts from the first page with the current filter ids. The sets are
        // copied, so later map edits do not alter this request.
        presenter.fetchRecipients(conversationId, true, s, HashSet(batchesMap.keys), HashSet(coursesMap.keys), HashSet(appDownloadsMap.keys), HashSet(recipientsMap.keys))
    }

    private fun logError(error: Throwable) {
        error.printStackTrace()
    }

    /**
     * Stores the presenter's count and limit, and refreshes the adapter's search flag and total.
     * It updates the header and done bar, drops users marked isAdded, and hands the rest to the
     * adapter.
     */
    override fun onUsersLoaded(isLoadMore: Boolean, users: ArrayList<ChatUser>, selectedCount: Int, maxRecipients: Int, showMessage: Boolean) {

        this.selectedCount = selectedCount
        this.maxRecipients = maxRecipients

        // The search is active only when the trimmed text is non-empty.
        recipientAdapter?.setSearchActive(!TextUtils.isEmpty(searchEditText?.text.toString().trim()))
        recipientAdapter?.setTotalCount(selectedCount)
        // The done bar starts hidden and is shown on the first load in multi-select modes. With a
        // limit, the header starts at "0 of max".
        if (findViewById<LinearLayout>(ViewIds.ll_btn_done).visibility == View.GONE && !chatType.equals("start_a_conversation", true)) {
            findViewById<LinearLayout>(ViewIds.ll_btn_done).visibility = View.VISIBLE
            if (maxRecipients != -1) {
                findViewById<TextView>(ViewIds.tvHeaderTitle).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.tvHeaderTitle).text = getString(R.string.max_recipientAllowed_participants_in_gp, maxRecipients)
                findViewById<TextView>(ViewIds.tv_header).text = String.format(Locale.getDefault(), getString(R.string.selected_size_recipientAllowed), 0, maxRecipients)
            } else {
                findViewById<TextView>(ViewIds.tvHeaderTitle).visibility = View.GONE
            }
        } else if (chatType == "start_a_conversation" && this.selectedCount != -1) {
            val tvHeader = findViewById<TextView>(ViewIds.tv_header)
            tvHeader.visibility = View.VISIBLE
            if (maxRecipients != -1) tvHeader.text = String.format(Locale.getDefault(), tvHeader.context.getString(R.string.users_size_recipientAllowed), this.selectedCount, maxRecipients)
            else {
                findViewById<TextView>(ViewIds.tvHeaderTitle).visibility = View.GONE
                tvHeader.text = String.format(Locale.getDefault(), tvHeader.context.getString(R.string.users_size), this.selectedCount)

            }
        }


        val updatedUsers = ArrayList<ChatUser>()
        users.forEach {
            // Users flagged isAdded never reach the adapter.
            if (!it.isAdded) updatedUsers.add(it)
        }

        recipientAdapter?.updateUsers(isLoadMore, updatedUsers)
        // Parsed as (itemCount ?: 0) <= 0, so an empty or missing list shows the no-chat view.
        setNoChatVisible(recipientAdapter?.itemCount ?: 0 <= 0)
        if (recipientAdapter != null && recipientAdapter?.itemCount == 0) {
            // An empty list hides the done bar. The next non-empty load shows it again through the
            // GONE check above.
            findViewById<LinearLayout>(ViewIds.ll_btn_done).visibility = View.GONE
        }
        // Only a first-page load resets the header and calls the adapter's first-page hook;
        // load-more pages append quietly.
        if (!isLoadMore) {
            if (chatType.equals("broadcast", true))
                findViewById<TextView>(ViewIds.tv_header).text = String.format(Locale.getDefault(), getString(R.string.users_size), this.selectedCount)

            recipientAdapter?.onFirstPageLoaded()
            if (showMessage) {
                // With showMessage, both select-all flags and the adapter selection are cleared,
                // and the menu title is rebuilt.
                recipientAdapter?.resetSelection()
                selectAllChecked = false
                isAllSelected = false
                invalidateOptionsMenu()
            }
        }
    }

    override fun onFiltersLoaded(isList: Boolean, filterData: FiltersData) {
        // Marks filters as loaded, appends the received options and builds the bottom sheet. The
        // sheet gets the live filter maps, not copies.
        filtersLoaded = true
        recipientTypes.addAll(filterData.data.userType.userTypeList)
        batchTypes.addAll(filterData.data.batchData.batchesList)
        courseTypes.addAll(filterData.data.courseData.coursesList)
        appDownloads = filterData.data.appDownloads
        filterBottomSheet = FilterBottomSheet(recipientTypes, batchTypes, courseTypes, appDownloads, recipientsMap, batchesMap, coursesMap, appDownloadsMap)

    }

    override fun getBaseViewModel(): ActivityComponent? {
        return null
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {

            // result from CreateBroadcastActivity
            101 -> {
                // Coming back from the broadcast screen restores its edited selection. A completed
                // flow closes this screen instead.
                if (resultCode == RESULT_OK && data != null) {
                    if (data.hasExtra("extra_selected_items")) {
                        val selectedBroadcastUsers: HashMap<Int, ChatUser> = HashMap()
                        val unSelectedBroadcastUsers: HashMap<Int, ChatUser> = HashMap()
                        // Whenever extra_selected_items is present, extra_unselected_items must be
                        // present too, or the cast of null fails.
                        val selected = data.getParcelableArrayListExtra<ChatUser>("extra_selected_items") as ArrayList<ChatUser>
                        val unSelected = data.getParcelableArrayListExtra<ChatUser>("extra_unselected_items") as ArrayList<ChatUser>
                        isAllSelected = data.getBooleanExtra("extra_is_all_selected", false)


                        if (data.hasExtra("extra_message")) {
                            message = data.getStringExtra("extra_message")
                        }
                        if (data.hasExtra("extra_attachment")) {
                            attachments = data.getParcelableArrayListExtra("extra_attachment")

                        }


                        for (user in selected) {
                            selectedBroadcastUsers[user.userId] = user
                        }

                        for (user in unSelected) {
                            unSelectedBroadcastUsers[user.userId] = user
                        }
                        // The same map serves as both the selected and the broadcast-selected set,
                        // matching preselectBroadcastUsers.
                        recipientAdapter?.setSelectedItems(selectedBroadcastUsers)
                        recipientAdapter?.setSelectedBroadcastItems(selectedBroadcastUsers)

                        recipientAdapter?.setUnselectedItems(unSelectedBroadcastUsers)
                        recipientAdapter?.setAllSelected(isAllSelected)
                        recipientAdapter?.notifyDataSetChanged()
                    } else if (data.hasExtra("extra_result_intent")) {
                        finishWithResult()
                    }
                }
            }

            // result from CreateGroupActivity
            100 -> {
                if (resultCode == RESULT_OK && data != null) {
                    if (data.hasExtra("extra_selected_items")) {
                        // CreateGroupActivity returns the selection as a Serializable HashMap
                        // keyed by userId, which replaces the adapter's selection.
                        recipientAdapter?.setSelectedItems(data.getSerializableExtra("extra_selected_items") as HashMap<Int, ChatUser>)
                        if (data.hasExtra("PARAM_GROUP_NAME")) {
                            groupName = data.getStringExtra("PARAM_GROUP_NAME")
                        }
                        recipientAdapter?.notifyDataSetChanged()
                    } else if (data.hasExtra("extra_result_intent")) {
                        // extra_result_intent signals that the group flow completed, so this
                        // screen closes with RESULT_OK too.
                        finishWithResult()
                    }
                }
            }
        }

        // Every result is also forwarded to the filter sheet, whatever its request code.
        filterBottomSheet?.onActivityResult(requestCode, resultCode, data)

    }


    override fun finishWithResult() {
        // The result intent carries no extras; the caller only sees RESULT_OK.
        val intent = Intent()
        setResult(Activity.RESULT_OK, intent)
        finish()
    }


    fun setupToolbar() {
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // title was set in onCreate before this call, so the action bar shows the chat-type title.
        supportActionBar?.setTitle(title)
    }

    fun setupSearch() {
        searchEditText = findViewById(R.id.et_search)
        searchEditText?.hint = getString(R.string.search_by_name_or_number)
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every change is pushed; the 750 ms debounce collapses quick keystrokes into one
                // fetch.
                searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })
    }

    fun injectPresenter() {
        // Injection must come before onAttach, since presenter is lateinit.
        activityComponent?.inject(this)
        presenter.onAttach(this)
    }

    fun setupRecipientList() {
        // The second argument is true for every mode except a single conversation, enabling
        // multi-selection.
        recipientAdapter = RecipientAdapter(this, !chatType.equals("start_a_conversation", true), chatType)
        recipientAdapter?.setPreselectedUsers(selectedUsers)
        recipientAdapter?.setListener(object : RecipientAdapter.RecipientAdapterListener {
            // For example, 3 selected with a limit of 10 shows "3 of 10"; without a limit only 3
            // is shown.
            override fun onSelectedCountChanged(selectedCount: Int) {
                if (chatType != "start_a_conversation") {
                    if (maxRecipients != -1) {
                        findViewById<TextView>(ViewIds.tv_header).text = String.format(Locale.getDefault(), getString(R.string.selected_size_recipientAllowed), selectedCount, maxRecipients)
                    } else {
                        findViewById<TextView>(ViewIds.tv_header).text = String.format(Locale.getDefault(), getString(R.string.selected_size), selectedCount)

                    }

                }
            }

            override fun onSelectAllChanged(isChecked: Boolean) {
                // The adapter drives the select-all state; rebuilding the menu updates the item
                // title through onCreateOptionsMenu.
                selectAllChecked = isChecked
                invalidateOptionsMenu()
            }

            override fun onItemSelected(user: ChatUser) {
                // Only single-conversation mode reaches this path. It logs the chat event and
                // needs both the storage and camera permissions before opening the chat window.
                ChatNavigator.logEvent(this@SelectRecipientActivity, ChatNavigator.chatEvent(), null, user.conversationId)

                if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)) {
                    val participant =  DbParticipant()
                    participant.name = user.name
                    participant.userId = user.userId
                    participant.imageUrl = user.imageUrl

                    val intent = Intent(this@SelectRecipientActivity, ChatWindowActivity::class.java)
                    intent.putExtra("Participant_Parcel", participant)
                    intent.putExtra("PARAM_CONVERSATION_ID", user.conversationId)
                    startActivity(intent)
                    // The picker closes, so Back from the chat does not return here.
                    finish()
                } else {
                    // Without both permissions nothing opens; they are requested with request code
                    // 1.
                    requestAppPermissions(1, *presenter.buildPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                }

            }

        })
        findViewById<RecyclerView>(ViewIds.rv_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.rv_list).adapter = recipientAdapter
        findViewById<RecyclerView>(ViewIds.rv_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Fetches the next page when the last row is visible and the presenter is idle and
                // has more pages. For example, with 20 items the last visible index must be 19,
                // since 19 + 1 == 20.
                if (recyclerView.adapter != null && ((layoutManager.findLastVisibleItemPosition() + 1) == recyclerView.adapter?.itemCount) && !presenter.isLoading() && presenter.hasMoreItems()) {
                    presenter.fetchRecipients(conversationId, false, searchEditText?.text.toString(), HashSet(batchesMap.keys), HashSet(coursesMap.keys), HashSet(appDownloadsMap.keys), HashSet(recipientsMap.keys))
                }
            }
        })
    }

    fun updateSelectAllUi(selected: Boolean) {
        // The title follows selectAllChecked, not the selected parameter. The adapter's
        // onSelectAllChanged callback later sets selectAllChecked and rebuilds the menu.
        if (selectAllChecked) findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.option_1).title = getString(R.string.unselect_all_caps)
        else findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.option_1).title = getString(R.string.select_all_caps)
        recipientAdapter?.selectAll(selected)
    }

    /**
     * Called with the sheet's chosen filters. It replaces the lists and maps, then reloads the
     * first page with those filters and the extra true flag.
     */
    fun applyFilters(recipientsList: List<UserType>, batchesList: List<UserType>, coursesList: List<UserType>, appDownloadsList: List<UserType>, recipientsHash: HashMap<Int, UserType>, batchesHash: HashMap<Int, UserType>, coursesHash: HashMap<Int, UserType>, appDownloadsHash: HashMap<Int, UserType>) {
        // The casts need the caller to pass ArrayList instances.
        recipientTypes = recipientsList as ArrayList<UserType>
        batchTypes = batchesList as ArrayList<UserType>
        courseTypes = coursesList as ArrayList<UserType>
        this.recipientsMap = recipientsHash
        this.batchesMap = batchesHash
        this.coursesMap = coursesHash
        appDownloadTypes = appDownloadsList as ArrayList<UserType>
        appDownloadsMap = appDownloadsHash
        presenter.fetchRecipients(conversationId, true, searchEditText?.text.toString(), HashSet(batchesHash.keys), HashSet(coursesHash.keys), HashSet(appDownloadsHash.keys), HashSet(recipientsHash.keys), true)
    }

    fun setNoChatVisible(isVisible: Boolean) {
        // Toggles the empty-state layout between VISIBLE and GONE.
        if (isVisible) findViewById<LinearLayout>(ViewIds.ll_no_chat).visibility = View.VISIBLE
        else findViewById<LinearLayout>(ViewIds.ll_no_chat).visibility = View.GONE
    }

    companion object
}
