/*
 * Runs one screen that either creates a new group chat or shows and manages the members of an
 * existing one, with the mode taken from the PARAM_UI_TYPE intent extra. onCreate injects the
 * presenter and attaches this view, then setupViews reads the extras, shows the sections for the
 * chosen mode and asks the presenter for the first page of participants. Participants then arrive
 * through onParticipantsLoaded. More pages load when the list is scrolled to its end, and typed
 * search text is debounced and triggers a fresh first page. Tapping a member shows a bottom sheet
 * whose reply and remove options call back into the presenter. Outcomes return to the caller
 * through setResult before finish.
 */
package co.valmera.app.ui.common.chatV2.createGroup

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel
import co.valmera.app.navigation.chat.ChatNavigator
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog as ConfirmationDialog
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import app.ui.date.AppConstants
import app.ui.date.ErrorLogger as ResourceUtils
import co.valmera.app.utils.events.ConversationCreatedEvent
import co.valmera.mark.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.activity_create_group.*
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Implements both the adapter's row callbacks and the presenter's view callbacks. uiType,
 * conversationId, selectedUser and editState are the state those callbacks share.
 */
class CreateGroupActivity : BaseActivity(), ParticipantsAdapter.ParticipantListener, CreateGroupView {

    companion object {
        /**
         * Int extra naming the screen mode; its values are the five mode constants below, and a
         * missing extra closes the screen.
         */
        const val PARAM_UI_TYPE = "PARAM_UI_TYPE"
        /**
         * Request code for SelectRecipientActivity; onActivityResult reloads participants only for
         * this code.
         */
        const val UPDATE_PARTICIPANTS_REQUEST = 102
        const val CREATE_GROUP_UI = 1
        const val DEFAULT_UI = 2
        const val ADD_PARTICIPANTS_UI = 3
        const val ADD_FACULTY_UI = 5
        const val LEADERBOARD_UI = 8
        const val PARAM_CONVERSATION_ID = "PARAM_CONVERSATION_ID"
        /**
         * Boolean result extra set on back navigation after the group name was changed, so the
         * caller can refresh the conversation.
         */
        const val EXT_TO_UPDATE_CONVERSTAION = "EXT_TO_UPDATE_CONVERSTAION"
        const val PARAM_CONVERSATION = "PARAM_CONVERSATION"
        const val PARAM_IS_ADMIN = "PARAM_IS_ADMIN"

        const val PARAM_CAN_ADD_MEMBERS = "PARAM_CAN_ADD_MEMBERS"
        const val PARAM_CAN_DELETE_MEMBERS = "PARAM_CAN_DELETE_MEMBERS"

        /**
         * Serializable HashMap<Int, ChatUser> read in CREATE_GROUP_UI and handed back under
         * "extra_selected_items".
         */
        const val PARAM_PARTICIPANT_LIST = "PARAM_PARTICIPANT_LIST"
        const val PARAM_GROUP_NAME = "PARAM_GROUP_NAME"

    }

    /**
     * Set only by onGroupNameUpdated; it makes onBackPressed return EXT_TO_UPDATE_CONVERSTAION
     * instead of a plain back.
     */
    private var groupNameUpdated: Boolean = false
    /**
     * These three hold AppConstants.YesNo values from the intent and are only ever compared with
     * YES.
     */
    private var isAdmin: Int = AppConstants.YesNo.NO.value
    private var canAddMembers: Int = AppConstants.YesNo.NO.value
    private var canDeleteMembers: Int = AppConstants.YesNo.NO.value

    private var title: String = "" //default title.
    private var conversationId: String? = null
    /**
     * Stays -1 when the mode extra is missing, which matches no branch of the mode switch in
     * setupViews.
     */
    private var uiType = -1
    private var conversation: Conversation? = null
    /**
     * Edit-button state: -1 in create mode, 0 when the name is locked and the button reads Edit, 1
     * while editing with the button reading Save, 2 in the add modes. In states -1 and 2
     * onEditClicked does nothing.
     */
    private var editState = 0
    private var searchSubject: PublishSubject<String>? = null
    private var searchDisposable: Disposable? = null
    private var searchEditText: EditText? = null
    private var participantsAdapter: ParticipantsAdapter? = null
    /**
     * Set by onItemSelected just before the bottom sheet opens; the sheet, the remove dialogs and
     * toggleReplyClick all act on this user.
     */
    private var selectedUser: ChatUser? = null
    private var bottomSheet: BottomSheetDialog? = null

    /**
     * Filled from the intent only in create mode; its keys become the member list passed to
     * createGroup.
     */
    private var selectedParticipants: HashMap<Int, ChatUser> = hashMapOf()
    /**
     * The same list instance is given to the adapter. In create mode it is filled here and
     * refreshed with notifyDataSetChanged.
     */
    private val participants: ArrayList<ChatUser> = ArrayList()

    @Inject
    lateinit var presenter: CreateGroupPresenter<CreateGroupView>

    /**
     * No view model is used; screen logic goes through the injected presenter.
     */
    override fun getBaseViewModel(): Any? = null

    /**
     * Must run before setupViews, because setupViews already calls presenter.fetchParticipants.
     */
    fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * The sheet is built once, but its options are chosen in the show listener each time it opens,
     * because selectedUser and its permissions differ per tap.
     */
    fun setupBottomSheet() {
        bottomSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottomsheet_chats_new, null)
        val tvOption1: TextView = view.findViewById(R.id.tv_option_1)
        val tvOption2: TextView = view.findViewById(R.id.tv_option_2)
        val tvCancel: TextView = view.findViewById(R.id.tv_cancel)
        tvCancel.setOnClickListener { dismissBottomSheetClick() }

        bottomSheet?.setOnShowListener {
            if (selectedUser != null) {
                // The remove-faculty option appears only in faculty mode, with delete rights, for
                // a user whose userType is 3. Other faculty-mode users and all add-participants
                // users get no second option. In the remaining modes the option removes a
                // participant.
                if (uiType == ADD_FACULTY_UI && canDeleteMembers == AppConstants.YesNo.YES.value && selectedUser?.userType == 3) {
                    tvOption2.visibility = View.VISIBLE
                    tvOption2.text = tvOption2.context.getString(R.string.remove_faculty)
                    tvOption2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_cross_seconday, 0, 0, 0)
                    tvOption2.setOnClickListener { showRemoveFacultyDialog() }

                } else if (uiType == ADD_PARTICIPANTS_UI || uiType == ADD_FACULTY_UI) {
                    tvOption2.visibility = View.GONE
                } else {
                    tvOption2.visibility = View.VISIBLE
                    tvOption2.text = tvOption2.context.getString(R.string.label_remove_participants)
                    tvOption2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_cross_seconday, 0, 0, 0)
                    tvOption2.setOnClickListener { showRemoveParticipantDialog() }
                }

                tvOption1.visibility = View.VISIBLE

                // A canReply of 1 offers turning replies off. Any other value except -1 offers
                // turning them on, matching the flip done in toggleReplyClick.
                if (selectedUser?.permissions?.canReply == -1) {
                } else if (selectedUser?.permissions?.canReply == 1) { /*Turn off should be showing, can reply */
                    tvOption1.text = tvOption1.context.getString(R.string.label_turn_off_reply)
                    tvOption1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_off_replies, 0, 0, 0)
                } else {
                    tvOption1.text = tvOption1.context.getString(R.string.label_turn_on_reply)
                    tvOption1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_turn_on_replies, 0, 0, 0)
                }

                tvOption1.setOnClickListener { toggleReplyClick() }
            } else {
                // A sheet opened with no selected user closes at once.
                bottomSheet?.dismiss()
            }
        }
        bottomSheet?.setContentView(view)
        tvCancel.setOnClickListener { dismissBottomSheetClick() }
    }

    fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupViews() {
        if (intent.hasExtra(PARAM_UI_TYPE)) {
            uiType = intent.getIntExtra(PARAM_UI_TYPE, -1)
            conversationId = intent.getStringExtra(PARAM_CONVERSATION_ID)
            isAdmin = intent.getIntExtra(PARAM_IS_ADMIN, AppConstants.YesNo.NO.value)
            canAddMembers = intent.getIntExtra(PARAM_CAN_ADD_MEMBERS, AppConstants.YesNo.NO.value)
            canDeleteMembers = intent.getIntExtra(PARAM_CAN_DELETE_MEMBERS, AppConstants.YesNo.NO.value)

            if (intent.hasExtra(PARAM_CONVERSATION)) {
                conversation = intent.getParcelableExtra(PARAM_CONVERSATION)
            }
            // Title falls back to empty when the conversation has no name; create mode replaces it
            // below with the new-group label.
            title = if (conversation?.conversationName.isNullOrEmpty()) {
                ""
            } else {
                conversation?.conversationName.toString()
            }
            setupBottomSheet()
        } else {
            finish()
        }
        rv_participants.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter receives the mode and a boolean admin flag, so rows can render differently
        // per mode and role.
        participantsAdapter = ParticipantsAdapter(this, participants, this, uiType, isAdmin == AppConstants.YesNo.YES.value)
        rv_participants.adapter = participantsAdapter
        when (uiType) {
            CREATE_GROUP_UI -> {
                ll_name.visibility = View.VISIBLE
                ll_participants_group.visibility = View.VISIBLE
                // No Edit button in create mode, so the name field stays editable and the name is
                // read only when Done is pressed.
                editState = -1
                et_grp_name.isEnabled = true
                ll_btn_done.visibility = View.VISIBLE
                if (intent.hasExtra(PARAM_GROUP_NAME)) {
                    et_grp_name.setText(intent.getStringExtra(PARAM_GROUP_NAME))
                }
                tv_edit.visibility = View.GONE
                title = applicationContext.getString(R.string.label_new_group_chat)
                // The previous selection is reused so that returning from and coming back to this
                // screen keeps the chosen users; the header shows their count.
                selectedParticipants = intent.getSerializableExtra(PARAM_PARTICIPANT_LIST) as HashMap<Int, ChatUser>
                participants.addAll(selectedParticipants.values)
                participantsAdapter?.notifyDataSetChanged()
                tv_participants_group.text = getString(R.string.selected_participants, participants.size)
            }

            DEFAULT_UI -> {
                if (conversationId != null) {
                    ll_name.visibility = View.VISIBLE
                    et_grp_name.setText(title)
                    et_grp_name.isEnabled = false
                    ll_participants_group.visibility = View.VISIBLE
                    ll_search.visibility = View.VISIBLE
                    tv_edit.visibility = View.VISIBLE
                    editState = 0
                    // reset = true with an empty query loads the first page of all participants.
                    conversationId?.let { presenter.fetchParticipants(true, it, "") }
                } else {
                    finish()
                }
            }

            ADD_PARTICIPANTS_UI -> {
                // The add entry is hidden in this mode, so onAddParticipantsClicked has no branch
                // for it.
                llAddParticipants.visibility = View.GONE
                if (conversationId != null) {
                    ll_participants_group.visibility = View.VISIBLE
                    ll_name.visibility = View.GONE
                    ll_search.visibility = View.VISIBLE
                    editState = 2
                    conversationId?.let { presenter.fetchParticipants(true, it, "") }
                } else {
                    finish()
                }
            }

            ADD_FACULTY_UI -> {
                // Faculty mode shows the add entry only when the caller granted canAddMembers.
                if (canAddMembers == AppConstants.YesNo.YES.value) {
                    llAddParticipants.visibility = View.VISIBLE
                    tv_description.text = getString(R.string.add_faculties)
                } else {
                    llAddParticipants.visibility = View.GONE
                }
                if (conversationId != null) {
                    ll_participants_group.visibility = View.VISIBLE
                    ll_name.visibility = View.GONE
                    ll_search.visibility = View.VISIBLE
                    editState = 2
                    conversationId?.let { presenter.fetchParticipants(true, it, "") }
                } else {
                    finish()
                }
            }
            LEADERBOARD_UI -> {
                if (conversationId != null) {
                    ll_name.visibility = View.VISIBLE
                    et_grp_name.setText(title)
                    et_grp_name.isEnabled = false
                    ll_search.visibility = View.VISIBLE
                    ll_participants_group.visibility = View.VISIBLE
                    // Only admins get the Edit button; non-admins also lose the add entry.
                    if (isAdmin == AppConstants.YesNo.YES.value) {
                        tv_edit.visibility = View.VISIBLE
                    } else {
                        tv_edit.visibility = View.GONE
                        llAddParticipants.visibility = View.GONE
                    }
                    editState = 0
                    conversationId?.let { presenter.fetchParticipants(true, it, "") }
                } else {
                    finish()
                }
            }
        }
        tv_title_name.text = title
        iv_user_image.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_group_chat_black, this))
        tv_edit.setOnClickListener { onEditClicked() }

        searchEditText = findViewById(R.id.et_search)
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Emits the trimmed text on every keystroke; the debounce below keeps that from
                // causing one fetch per key.
                searchSubject?.onNext(s.toString().trim())
            }
        })
        searchSubject = PublishSubject.create()
        // Only a value followed by 750 ms with no new text passes on. Typing "ab" quickly and
        // pausing gives one onSearchQuery("ab") on the main thread.
        searchDisposable = searchSubject
            ?.debounce(750L, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { onSearchQuery(it) },
                { onSearchError(it) }
            )

        rv_participants.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lastPosition = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                val adapter = recyclerView.adapter
                // With 20 items the end is reached when the last visible position is 19, because
                // positions start at 0.
                val hasReachedEnd = adapter != null && (lastPosition + 1) == adapter.itemCount

                // Stops paging while a request is running, after the last page, and in create
                // mode, where the list is local and not fetched.
                if (hasReachedEnd.not() || presenter.isLoading() || presenter.hasMore().not() || uiType == CREATE_GROUP_UI) return

                // reset = false asks for the next page and keeps the current search text so the
                // pages stay filtered the same way.
                conversationId?.let { presenter.fetchParticipants(false, it, searchEditText?.text.toString()) }
            }
        })

        llAddParticipants.setOnClickListener { onAddParticipantsClicked() }
        btn_done.setOnClickListener { onDoneClicked() }
    }

    /**
     * Confirming removes the selected user through the presenter. The sheet is dismissed as the
     * dialog opens, and selectedUser keeps its value for the positive click.
     */
    private fun showRemoveFacultyDialog() {
        ConfirmationDialog(this, 3, R.drawable.ic_delete_dialog, getString(R.string.remove_confirmation),
            getString(R.string.are_you_sure_wanna_remove_faculty_from_gp),
            getString(R.string.delete_caps), object : ConfirmationDialog.ConfirmationDialogListener {
                override fun onNegativeClick(position: Int) {
                }

                override fun onPositiveClick(position: Int) {
                    // A return here leaves onPositiveClick when no user is selected.
                    val userId: Int = selectedUser?.userId ?: return
                    conversationId?.let {
                        presenter.removeParticipant(it, userId)
                    }
                }
            }, false, "").show()
        bottomSheet?.dismiss()
    }

    private fun showRemoveParticipantDialog() {
        ConfirmationDialog(this, 3, R.drawable.ic_delete_dialog, getString(R.string.remove_confirmation),
            getString(R.string.are_you_sure_wanna_remove_participant_from_gp),
            "DELETE", object : ConfirmationDialog.ConfirmationDialogListener {
                override fun onNegativeClick(position: Int) {

                }

                override fun onPositiveClick(position: Int) {
                    // Removal goes ahead only in default mode or in leaderboard mode for admins,
                    // and only when the conversation grants canDeleteMembers. Without that
                    // permission an error is shown; in other modes nothing happens.
                    if (uiType == DEFAULT_UI || (isAdmin == AppConstants.YesNo.YES.value && uiType == LEADERBOARD_UI)) {
                        if (conversation?.permissions?.canDeleteMembers == AppConstants.YesNo.YES.value) {
                            val userId: Int = selectedUser?.userId ?: return
                            conversationId?.let {
                                presenter.removeParticipant(it, userId)
                            }
                        } else {
                            showError(getString(R.string.you_dont_have_required_permission))
                        }
                    }
                }
            }, false, "").show()
        bottomSheet?.dismiss()
    }

    /**
     * The profile screen gets the id as a String under "EXTRA_USER_ID".
     */
    fun openUserProfile(userId: Int) {
        val intent = Intent(this, UserProfileActivity::class.java)
        intent.putExtra("EXTRA_USER_ID", userId.toString())
        startActivity(intent)
    }

    /**
     * Called by the presenter; reloads from the first page while keeping whatever is typed in
     * search.
     */
    override fun reloadParticipants() {
        conversationId?.let { presenter.fetchParticipants(true, it, searchEditText?.text.toString()) }
    }

    /**
     * Own profile opens only if the presenter allows it; other users open only if they have
     * userType 1 and participant profiles are allowed. Any other tap does nothing.
     */
    override fun onParticipantClicked(chatUser: ChatUser) {
        // The second check runs only when the first does not match, so a user matching both rules
        // opens the profile once.
        if (presenter.canViewOwnProfile() && chatUser.userId == presenter.getCurrentUser().id) openUserProfile(chatUser.userId)
        else if (presenter.canViewParticipantProfile() && chatUser.userType == 1) openUserProfile(chatUser.userId)
    }

    /**
     * Posts ConversationCreatedEvent so other screens can react, opens the new chat on the tutor
     * route or the default route by the current user's role, then returns RESULT_OK with
     * "extra_result_intent" = 1.
     */
    override fun onConversationCreated(conversationId: String) {
        (application as ValmeraApplication).eventBus.send(ConversationCreatedEvent(conversationId))
        if (presenter.getCurrentUser().type == AppConstants.UserRoleType.TUTOR.value) {
            ChatNavigator.navigate(
                this@CreateGroupActivity, ChatNavigator.tutorRoute, null, conversationId
            )
        } else {
            ChatNavigator.navigate(
                this@CreateGroupActivity, ChatNavigator.defaultRoute, null, conversationId
            )
        }
        // setResult is called before finish so the caller gets the result.
        Intent().apply {
            putExtra("extra_result_intent", 1)
            setResult(RESULT_OK, this)
            finish()
        }
    }

    override fun onParticipantsLoaded(chatResponse: ParticipantsResponseModel, isReset: Boolean,
                                      filteredList: ArrayList<ChatUser>) {
        // Clearing the loading flag first lets the scroll listener ask for the next page again.
        presenter.setLoading(false)
        val participantsResponse = chatResponse.participantsResponse
        // The list and counts update only when the response carries a participant list; the
        // adapter gets filteredList and isReset, not the raw response.
        if (participantsResponse != null && participantsResponse.participantList != null) {
            ll_data.visibility = View.VISIBLE
            ll_no_data.visibility = View.GONE
            participantsAdapter?.updateParticipants(filteredList, isReset)
            var groupParticipantsCount = StringBuilder()
            // A totalCount of -1 or 0 shows the bare label; a totalCount of 12 shows the label
            // followed by " (12)".
            if (participantsResponse.totalCount == -1 || participantsResponse.totalCount == 0) groupParticipantsCount.append(applicationContext.getString(R.string.label_participants))
            else groupParticipantsCount.append(applicationContext.getString(R.string.label_participants)).append(" (").append(participantsResponse.totalCount).append(")")
            // Faculty and create modes keep their existing header text.
            when (uiType) {
                DEFAULT_UI, ADD_PARTICIPANTS_UI, LEADERBOARD_UI -> tv_participants_group.text = groupParticipantsCount
            }
        }
        // The empty state follows the adapter's item count, so it also shows when a response
        // lacked a participant list and the adapter is empty.
        val size = participantsAdapter?.itemCount
        if (size != null) if (size <= 0) ll_no_data.visibility = View.VISIBLE
        else ll_no_data.visibility = View.GONE
    }

    /**
     * Create mode has no per-user actions, and admins cannot be selected, so no sheet opens for
     * them.
     */
    override fun onItemSelected(user: ChatUser) {
        if (uiType != CREATE_GROUP_UI) {
            if (user.permissions?.isAdmin != AppConstants.YesNo.YES.value) {
                selectedUser = user
                bottomSheet?.show()
            }
        }
    }

    /**
     * Presenter callback after a successful rename; it locks the field again and sets
     * groupNameUpdated for the back result.
     */
    override fun onGroupNameUpdated(name: String) {
        et_grp_name.setText(name)
        tv_title_name.text = name
        editState = 0
        et_grp_name.isEnabled = false
        groupNameUpdated = true
        showToast(getString(R.string.gp_name_updated_successfully))
    }

    /**
     * Permission comes from the conversation, not from the selected user. The new value flips
     * canReply: 1 sends 0 and any other value sends 1, so a user with 0 is sent 1.
     */
    private fun toggleReplyClick() {
        if (conversation?.permissions?.canTurnOffReply == AppConstants.YesNo.YES.value) {
            if (selectedUser?.userId != null && conversationId != null) {
                presenter.updateReplyPermission(conversationId!!, selectedUser?.userId!!, if (selectedUser?.permissions?.canReply == 1) 0 else 1)
            }
        } else {
            showToast(R.string.you_dont_have_required_permission)
        }
        bottomSheet?.dismiss()
    }

    private fun dismissBottomSheetClick() {
        bottomSheet?.dismiss()
    }

    /**
     * Sends a group type of 2, the typed name and the keys of the selected map; an empty name
     * shows a toast and nothing is sent.
     */
    private fun onDoneClicked() {
        if (!TextUtils.isEmpty(et_grp_name.text.toString())) presenter.createGroup(2, et_grp_name.text.toString(), ArrayList(getSelectedParticipants().keys))
        else Toast.makeText(this, getString(R.string.gp_name_required), Toast.LENGTH_LONG).show()
    }

    private fun onEditClicked() {
        when (editState) {
            -1 -> {
            }
            // First tap unlocks the name and turns the button into Save.
            0 -> {
                editState = 1
                tv_edit.text = getString(R.string.save)
                et_grp_name.isEnabled = true
            }
            // Second tap saves and relocks. onGroupNameUpdated later sets the same locked state
            // and updates the title.
            1 -> {
                editState = 0
                conversationId?.let { presenter.updateGroupName(it, et_grp_name.text.toString()) }
                tv_edit.text = getString(R.string.edit)
                et_grp_name.isEnabled = false
            }
            2 -> {
            }
        }
    }

    /**
     * reset = true, so each new query replaces the list; an empty query loads all participants
     * again.
     */
    private fun onSearchQuery(query: String) {
        conversationId?.let { presenter.fetchParticipants(true, it, query) }
    }

    private fun onSearchError(error: Throwable) {
        error.printStackTrace()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only an OK result with data reloads, from the first page with an empty query, even
            // if search text is still in the field.
            UPDATE_PARTICIPANTS_REQUEST -> if (resultCode == RESULT_OK && data != null) {
                conversationId?.let { presenter.fetchParticipants(true, it, "") }
                showToast(getString(R.string.information_updated))
            }
        }
    }

    /**
     * In create mode the add entry returns the current selection and name to the caller, the same
     * result as going back. In the other modes it opens SelectRecipientActivity for
     * UPDATE_PARTICIPANTS_REQUEST. Faculty mode also marks the course-chat extra, and leaderboard
     * mode does this only for admins.
     */
    private fun onAddParticipantsClicked() {
        when {
            getUiType() == CREATE_GROUP_UI -> {
                Intent().apply {
                    putExtra("extra_selected_items", getSelectedParticipants())
                    putExtra(PARAM_GROUP_NAME, et_grp_name?.text.toString())
                    setResult(RESULT_OK, this)
                    finish()
                }
            }
            getUiType() == ADD_FACULTY_UI -> {
                val intent= Intent(this@CreateGroupActivity, SelectRecipientActivity::class.java).apply {
                    putExtra(PARAM_CONVERSATION_ID, getConversationId())
                    putExtra("extra_title", getTitleText())
                    putExtra("extra_is_course_chat", true)
                    putExtra("extra_type", "update_group_chat")
                }
                startActivityForResult(intent, UPDATE_PARTICIPANTS_REQUEST)
            }
            getUiType() == DEFAULT_UI -> {
                val intent = Intent(this@CreateGroupActivity, SelectRecipientActivity::class.java).apply {
                    putExtra(PARAM_CONVERSATION_ID, getConversationId())
                    putExtra("extra_title", getTitleText())
                    putExtra("extra_type", "update_group_chat")
                }
                startActivityForResult(intent, UPDATE_PARTICIPANTS_REQUEST)
            }
            getUiType() == LEADERBOARD_UI -> {
                if (isAdmin == AppConstants.YesNo.YES.value){
                    val intent = Intent(this@CreateGroupActivity, SelectRecipientActivity::class.java).apply {
                        putExtra(PARAM_CONVERSATION_ID, getConversationId())
                        putExtra("extra_title", getTitleText())
                        putExtra("extra_type", "update_group_chat")
                    }
                    startActivityForResult(intent, UPDATE_PARTICIPANTS_REQUEST)
                }
            }
        }
    }

    /**
     * Create mode always returns the selection and name. Otherwise a changed name returns the
     * update flag, and any other case is a plain back with no result set here.
     */
    override fun onBackPressed() {
        when {
            getUiType() == CREATE_GROUP_UI -> {
                Intent().apply {
                    putExtra("extra_selected_items", getSelectedParticipants())
                    putExtra(PARAM_GROUP_NAME, et_grp_name?.text.toString())
                    setResult(RESULT_OK, this)
                    finish()
                }
            }
            groupNameUpdated -> {
                Intent().apply {
                    putExtra(EXT_TO_UPDATE_CONVERSTAION, true)
                    setResult(RESULT_OK, this)
                    finish()
                }
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    fun getSelectedParticipants(): HashMap<Int, ChatUser> {
        return selectedParticipants
    }

    /**
     * The layout must be set before setupViews touches the synthetic views, and injection must
     * come before it because setupViews uses the presenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group)
        injectDependencies()
        setupViews()
        setupToolbar()
    }

    /**
     * Detaches the presenter so late results don't reach a destroyed view, completes the search
     * stream and disposes its subscription.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.onDetach()
        searchSubject?.onComplete()
        if (searchDisposable?.isDisposed == false) {
            searchDisposable?.dispose()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow goes through onBackPressed so the same results are set.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Read-only accessors for the screen's current state.
     */
    fun getParticipantsAdapter(): ParticipantsAdapter? = participantsAdapter

    fun getConversationId(): String? = conversationId

    fun getConversation(): Conversation? = conversation

    fun getSelectedUser(): ChatUser? = selectedUser

    fun getUiType(): Int = uiType

    fun getTitleText(): String = title
}
