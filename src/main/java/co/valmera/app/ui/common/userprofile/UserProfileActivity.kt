/*
 * Shows one user's profile: a header with picture, name and status that shrinks as the app bar
 * collapses, a pager of profile tabs, and actions for the picture, calls, messages and chat.
 * onCreate works out the user id from a deep-link path or from extras, attaches the presenter and
 * asks it for the tabs. The presenter answers in onTabsLoaded, which stores metaData, fills the
 * pager and loads the visible tab. metaData stays null until then, so most actions do nothing
 * before the tabs arrive. A new picture goes from the picker through onActivityResult, the upload
 * task and the presenter, and imageChanged makes back navigation return the new URL.
 */
package co.valmera.app.ui.common.userprofile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.TabsResponseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.mark.R

import com.github.siyamed.shapeimageview.CircularImageView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes

import shared.app.core.utils.AnalyticsTracker as EventTracker
import shared.app.core.ui.base.BaseFragment
import co.valmera.app.ui.base.ActivityComponent
import app.core.main.ui.common.sheets.BottomSheetListener
import app.core.main.ui.common.sheets.MyBottomSheetFragment
import co.valmera.app.ui.shared.profile.ProfilePresenter
import co.valmera.app.ui.shared.profile.ProfileView
import co.valmera.app.ui.shared.profile.assignments.AssignmentsTabFragment
import co.valmera.app.ui.shared.profile.tabs.ProfileTabItem
import co.valmera.app.ui.shared.profile.batches.BatchesTabFragment
import co.valmera.app.ui.shared.profile.courses.CoursesTabFragment
import co.valmera.app.ui.shared.profile.info.FilterFragment
import co.valmera.app.ui.shared.profile.payments.PaymentsTabFragment
import co.valmera.app.ui.shared.profile.performance.PerformanceTabFragment
import app.shared.core.ui.common.utils.ViewUtils
import co.valmera.app.ui.shared.widgets.adapters.ProfilePagerAdapter
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog
import co.valmera.app.presentation.screens.common.upload.UploadCallback
import app.ui.date.AppConstants.ProfileTabType
import app.ui.date.AppConstants.UserRoleType
import app.ui.date.DateUtils2
import app.ui.date.ErrorLogger
import app.ui.date.FileUploadTask
import app.ui.date.FileUtils
import app.ui.date.ImageLoader

import kotlinx.android.synthetic.main.activity_student_profile.*

import java.io.File
import java.util.Locale

import javax.inject.Inject

class UserProfileActivity : BaseActivity(), ProfileView, View.OnClickListener, BottomSheetListener,
    FilterFragment.InfoTabListener, BatchesTabFragment.BatchesTabListener {

    /**
     * Injected in setupPresenter. Results such as onTabsLoaded, onProfileImageUpdated and
     * onActiveStatusChanged come back through the ProfileView methods below.
     */
    @Inject
    lateinit var presenter: ProfilePresenter<ProfileView>

    private var pagerAdapter: ProfilePagerAdapter? = null
    /**
     * Stays -1 until onCreate resolves it. It goes with every analytics event and is compared with
     * the current user's id to choose which icons to show.
     */
    private var userId: Int = -1
    /**
     * Comes from the fourth deep-link segment or an extra. Singular forms are mapped to tab titles
     * in onTabsLoaded.
     */
    private var initialTabName: String? = null
    /**
     * Passed only to a BatchesTabFragment created for the batches tab.
     */
    private var openedBatchCode: String? = null
    /**
     * Created at the end of onCreate. Upload failures are posted through it, and onDestroy drops
     * anything still pending.
     */
    private var handler: Handler? = null
    /**
     * Set by the image update and removal callbacks. onBackPressed reads it to decide whether to
     * return a result.
     */
    private var imageChanged = false
    /**
     * Both flags are computed in updateActionVisibility. The header reads the edit flag and the
     * options menu reads the chat flag.
     */
    private var showEditIcon = false
    private var showChatIcon = false
    /**
     * fabEnabled is set by updateFab for the tab being shown. fabVisible holds the last value
     * passed to setFabVisible.
     */
    private var fabEnabled = false
    private var fabVisible = false
    /**
     * Set at the end of onTabsLoaded from metaData.type. It decides which call entry the more
     * sheet offers.
     */
    private var profileUserRoleType: UserRoleType? = null
    private var bottomSheetFragment: MyBottomSheetFragment? = null
    private var metaData: MetaData? = null
    /**
     * Holds the last collapse fraction. It starts at 1 so that the first offset of 0 still
     * triggers a layout pass.
     */
    private var scrollProgress = 1f

    companion object {
        /**
         * The id travels as a String. onCreate parses it with toIntOrNull and falls back to the
         * current user's id when it is missing or not numeric.
         */
        fun createIntent(context: Context, userID: String) = Intent(context, UserProfileActivity::class.java).putExtra("EXTRA_USER_ID", userID)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending runnable, so a posted upload failure can't touch
        // views after destruction.
        handler?.removeCallbacksAndMessages(null)
    }


    /**
     * The header already shows the local file from onActivityResult. Here only the URL is kept, so
     * that onBackPressed can hand it back.
     */
    override fun onProfileImageUpdated(url: String) {
        imageChanged = true
        showToast(getString(R.string.profile_image_updated))
        metaData?.imageUrl = url
    }


    /**
     * Clearing the URL makes ImageLoader draw the placeholder from the name, and it hides the
     * Delete Photo entry the next time the sheet opens.
     */
    override fun onProfileImageRemoved() {
        imageChanged = true
        showToast(getString(R.string.profile_image_removed))
        metaData?.imageUrl = ""
        val img = findViewById<CircularImageView>(R.id.profilePicture)
        ImageLoader.loadProfileImage(img, "", metaData?.name)
    }


    override fun onActiveStatusChanged(status: Int) {
        metaData?.isActive = status
    }


    /**
     * On a grant, onClickChangeDp runs again, now finds both permissions and opens the picker. The
     * request code is not checked.
     */
    override fun onPermissionResult(which: Int, granted: Boolean) {
        if (!granted) {
            showError(R.string.camera_storage_permission_alert)
        } else {
            onClickChangeDp()
        }
    }


    override fun onClick(v: View?) {
        when (v?.id) {

            // Item ids are 10 for upload, always offered, and 11 for delete, offered only when an
            // image URL exists. The choice comes back in onBottomSheetItemClicked.
            R.id.ediProfilePicture -> {
                var map = HashMap<String, Any>()
                map.put("ACTION", "Edit Profile Picture")
                EventTracker.track(this, map, userId)
                val list = ArrayList<MyBottomSheetDTO>()
                list.add(MyBottomSheetDTO("Upload Photo", R.drawable.ic_upload_gray, 10))
                if (DateUtils2.isTextNotEmpty(metaData?.imageUrl)) {
                    list.add(MyBottomSheetDTO("Delete Photo", R.drawable.ic_chat_delete_new, 11))
                }

                bottomSheetFragment?.showSheet(list, "CHANGE_PHOTO_TAG")
            }

            // Opens the full-screen viewer with the shared-element name "user_image". A tap does
            // nothing when there is no image URL.
            R.id.profilePicture -> {
                if (!TextUtils.isEmpty(metaData?.imageUrl)) {
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@UserProfileActivity, profilePicture, "user_image")
                    val intent = Intent(this@UserProfileActivity, ProfilePictureViewingActivity::class.java)
                    intent.putExtra("USER_NAME", metaData?.name)
                    intent.putExtra("USER_PROFILE_IMAGE", metaData?.imageUrl)
                    startActivity(intent, options.toBundle())
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_profile)
        setupPresenter()

        if (presenter.isViewAttached()) {
            // For a deep link, segment index 2 is the user id and the optional index 3 is the tab.
            // For example, segments [a, b, 42, batch] give userId 42 and initialTabName "batch". A
            // short or non-numeric path throws and is caught below.
            if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
                try {
                    val path = intent?.data?.pathSegments
                    if (path != null) {
                        userId = path[2].toInt()

                        if (path.size > 3) {
                            val tabName = path[3]
                            // The tab name is written into the intent as an extra, then read back
                            // from it.
                            intent.putExtra("EXTRA_TAB_NAME", tabName)

                            if (intent.hasExtra("EXTRA_TAB_NAME")) {
                                initialTabName = intent.getStringExtra("EXTRA_TAB_NAME")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A bad link logs the error, shows a toast and finishes before any view or
                    // listener is set up.
                    ErrorLogger.logException(e)
                    showToast(R.string.error_loading)
                    finish()
                    return
                }
            } else {
                userId = intent.getStringExtra("EXTRA_USER_ID")?.toIntOrNull() ?: presenter.getCurrentUser().id

                if (intent.hasExtra("EXTRA_TAB_NAME")) {
                    initialTabName = intent.getStringExtra("EXTRA_TAB_NAME")
                }

                if (intent.hasExtra("EXTRA_OPENED_BATCH_CODE")) {
                    openedBatchCode = intent.getStringExtra("EXTRA_OPENED_BATCH_CODE")
                }
            }
        } else {
            onBackPressed()
        }

        val map = HashMap<String, Any>()
        map.put("ACTION", "Profile Click")
        EventTracker.track(this, map, userId)

        // verticalOffset runs from 0 when expanded to -totalScrollRange when collapsed, so x runs
        // from 0 to 1. For example, offset -150 with a range of 300 gives x = 0.5.
        app_bar_layout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val x = Math.abs(verticalOffset.toFloat() / appBarLayout.totalScrollRange)
            updateHeaderLayout(x)
        })

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("")
        profilePicture.setOnClickListener(this)
        ediProfilePicture.setOnClickListener(this)
        // Starts empty. onTabsLoaded adds one fragment per tab.
        pagerAdapter = ProfilePagerAdapter(supportFragmentManager)
        if (::presenter.isInitialized) {
            // The answer arrives later through onTabsLoaded.
            presenter.fetchProfileTabs(userId)
        }
        // One sheet serves both the photo and the more-options lists. The click handler tells
        // their items apart by id, not by tag.
        bottomSheetFragment = MyBottomSheetFragment(supportFragmentManager, this)
        // Created on the main thread, so posted work runs on the main looper.
        handler = Handler()
    }


    /**
     * Injection must come before onAttach, and both must come before the presenter checks in
     * onCreate.
     */
    private fun setupPresenter() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }


    /**
     * Interpolates the header between expanded (x = 0) and collapsed (x = 1), and skips the work
     * when x hasn't changed. The picture shrinks from the aya_72dp size by x times aya_48dp. The
     * edit icon shows only above 120 px and only when editing is allowed. The text size goes from
     * 20 at x = 0 to 16 at x = 1. The status line stays while the size is above 16.7, which is
     * while x is below 0.825.
     */
    private fun updateHeaderLayout(x: Float) {
        if (scrollProgress != x) {

            var radius = resources.getDimension(R.dimen.aya_72dp)
            var pictureSize = (radius - resources.getDimension(R.dimen.aya_48dp) * x).toInt()
            profilePictureHolder.setLayoutParams(LinearLayout.LayoutParams(pictureSize, pictureSize))

            ediProfilePicture.visibility = if (pictureSize > 120 && showEditIcon) View.VISIBLE else View.GONE

            val top = (resources.getDimension(R.dimen.aya_72dp) - resources.getDimension(R.dimen.aya_56dp) * x).toInt()
            val left = (resources.getDimension(R.dimen.aya_40dp) * x).toInt()
            infoHolder.setPadding(left, top, 0, 0)

            val pictureMargin = (resources.getDimension(R.dimen.aya_24dp) - resources.getDimension(R.dimen.ayp_8dp) * x).toInt()
            nameHolder.setPadding(pictureMargin, 0, 0, 0)

            var textSize = (20 - (4 * x))

            userName.textSize = textSize

            userStatus.visibility = if (textSize > 16.7) View.VISIBLE else View.GONE
        }

        scrollProgress = x
    }


    /**
     * Editing needs both the role and the permission.
     */
    private fun canEditProfile() = presenter.hasEditRole() && presenter.hasEditPermission()


    override fun setUserName(name: String) {
        findViewById<AppCompatTextView>(R.id.userName).text = name
    }


    /**
     * Stores the flag. The FAB is shown only when the current tab enabled it and the flag is
     * false; in every other case it is hidden.
     */
    override fun setFabVisible(visible: Boolean) {
        if (findViewById<FloatingActionButton>(R.id.fabUserProfile) != null) {
            fabVisible = visible
            if (fabEnabled && !fabVisible) {
                findViewById<FloatingActionButton>(R.id.fabUserProfile).show()
            } else {
                findViewById<FloatingActionButton>(R.id.fabUserProfile).hide()
            }
        }
    }


    /**
     * Runs on each page selection. Only the batches tab, with batch-management or edit rights,
     * enables the FAB, and its click is forwarded to that fragment's onFabClick. It applies the
     * same relation to fabVisible as setFabVisible does. Every other tab disables and hides it.
     */
    private fun updateFab(fragment: BaseFragment?) {
        if (findViewById<FloatingActionButton>(R.id.fabUserProfile) != null) {
            if (fragment is BatchesTabFragment && (presenter.canManageBatches() || canEditProfile())) {
                fabEnabled = true
                if (fabVisible) {
                    findViewById<FloatingActionButton>(R.id.fabUserProfile).hide()
                } else {
                    findViewById<FloatingActionButton>(R.id.fabUserProfile).show()
                }
                findViewById<FloatingActionButton>(R.id.fabUserProfile).setOnClickListener {
                    fragment.onFabClick()
                }
            } else {
                fabEnabled = false
                findViewById<FloatingActionButton>(R.id.fabUserProfile).hide()
            }
        }
    }


    /**
     * When the picture changed, the caller gets RESULT_OK with "img_url": the new URL, or an empty
     * string after removal.
     */
    override fun onBackPressed() {
        if (imageChanged) {
            val intent = Intent()
            intent.putExtra("img_url", metaData?.imageUrl)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }


    /**
     * The chat menu is inflated only when showChatIcon is set. updateActionVisibility calls
     * invalidateOptionsMenu, so the menu is rebuilt once the tabs load. iv_chat follows the same
     * flag.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (showChatIcon) {
            menuInflater.inflate(R.menu.menu_user_profile, menu)
        }
        findViewById<ImageView>(R.id.iv_chat).visibility = ViewUtils.toVisibility(showChatIcon)

        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val map = HashMap<String, Any>()

        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.item_call -> {
                map.put("ACTION", "Profile Call Clicked")
                EventTracker.track(this, map, userId)
                ErrorLogger.makeCall(this, metaData?.mobile)
            }

            // SMS (20) and email (21) are always offered. Call (24) is added only for a student or
            // parent profile, which is known only after onTabsLoaded.
            R.id.item_more -> {
                val ls = ArrayList<MyBottomSheetDTO>()
                ls.add(MyBottomSheetDTO(getString(R.string.send_sms), R.drawable.ic_send_sms_new, 20))
                ls.add(MyBottomSheetDTO(getString(R.string.send_email), R.drawable.ic_mail_new, 21))
                when (profileUserRoleType) {
                    UserRoleType.STUDENT -> {
                        ls.add(MyBottomSheetDTO(getString(R.string.call_student), R.drawable.ic_phone_call, 24))
                    }
                    UserRoleType.PARENT -> {
                        ls.add(MyBottomSheetDTO(getString(R.string.call_parent), R.drawable.ic_phone_call, 24))
                    }
                    else -> {}
                }
                bottomSheetFragment?.showSheet(ls, "PROFILE_MORE_OPTIONS")
            }

            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }


    /**
     * Dispatches on the item id alone. When metaData is missing, the contact actions get null
     * values and the presenter calls get -1.
     */
    override fun onBottomSheetItemClicked(item: MyBottomSheetDTO, tag: String?) {
        val map = HashMap<String, Any>()
        when (item.getId()) {
            10 -> {
                map.put("ACTION", "Upload Profile Picture Click")
                EventTracker.track(this, map, userId)
                onClickChangeDp()
            }
            11 -> {
                map.put("ACTION", "Delete Profile Picture Clicked")
                EventTracker.track(this, map, userId)
                // Inside run, this.userId is the profile's own userId, not the activity field.
                // Without metaData, nothing is sent. An empty URL asks the presenter to remove the
                // picture, and onProfileImageRemoved follows.
                metaData?.run {
                    presenter.updateProfilePicture("", this.userId)
                }
            }

            20 -> {
                map.put("ACTION", "Profile Sms Clicked")
                EventTracker.track(this, map, userId)
                ErrorLogger.sendSms(this, metaData?.mobile)
            }
            21 -> {
                map.put("ACTION", "Profile Email Clicked")
                EventTracker.track(this, map, userId)
                ErrorLogger.sendEmail(this, metaData?.email)
            }
            24 -> {
                map.put("ACTION", "Profile Call Clicked")
                EventTracker.track(this, map, userId)
                ErrorLogger.makeCall(this, metaData?.mobile)
            }
            22 -> {
                map.put("ACTION", "Student Make Inactive")
                EventTracker.track(this, map, userId)
                // Sends the student id and the current status. The new status comes back through
                // onActiveStatusChanged.
                presenter.updateStudentStatus(metaData?.studentId ?: -1, metaData?.isActive ?: -1)
            }
            23 -> {
                // The sheet is dismissed before the confirmation dialog opens. The removal runs
                // only on the positive click.
                bottomSheetFragment?.dismiss()
                var msg = getString(R.string.delete_confirmation)
                var desc = getString(R.string.you_are_about_to_remove_name, metaData?.name ?: "")
                var dialogAction = getString(R.string.remove_caps)
                ConfirmDialog(this, 1, R.drawable.ic_delete_dialog, msg, desc, dialogAction, object : ConfirmDialog.ConfirmationDialogListener {
                    override fun onPositiveClick(pos: Int) {
                        presenter.removeUser(metaData?.userId ?: -1)
                    }
                    override fun onNegativeClick(pos: Int) {}
                }).show()
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the first selected Uri is used, since the picker is limited to one. The preview is
        // shown before the upload starts, and a null path skips the upload.
        if (requestCode == 233) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if ((data.getStringArrayListExtra("SELECTED_PHOTOS")?.size ?: 0) > 0) {
                    val list = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")!!
                    val path = FileUtils.getFilePath(this, list.first().toString())
                    ImageLoader.loadImage(profilePicture, path)

                    path?.run {
                        validateAndUpload(this)
                    }
                }
            }
        }
    }


    private fun validateAndUpload(path: String) {
        val file = File(path)
        showLoading()
        // Oversized files are rejected without an upload. The loading state started above is
        // cleared on that path.
        if (FileUtils.isFileSizeValid(file)) {
            // On this path the loading state stays until the upload's success or failure callback
            // hides it.
            uploadProfilePicture(file)
        } else {
            hideLoading()
            showToast(getString(R.string.profile_pic_should_be_1_10mb))
        }
    }


    /**
     * The chat window receives the other person as a DbParticipant parcel under
     * "Participant_Parcel".
     */
    private fun openChat(receiverName: String, receiverId: Int, receiverImageUrl: String) {
        val intent = Intent(this@UserProfileActivity, ChatWindowActivity::class.java)
        val dbParticipant = DbParticipant()
        dbParticipant.name = receiverName
        dbParticipant.userId = receiverId
        dbParticipant.imageUrl = receiverImageUrl
        intent.putExtra("Participant_Parcel", dbParticipant)
        startActivity(intent)
    }


    /**
     * On success, the presenter stores the uploaded URL on the profile, and onProfileImageUpdated
     * follows. Failures are posted through the main-thread handler, so hiding the loader and
     * showing the toast run on the main thread whichever thread reports the failure.
     */
    private fun uploadProfilePicture(file: File) {
        val t2 = FileUploadTask(file, presenter.getDataManager())
        t2.setCallback(object : UploadCallback {

            override fun onProgress(progress: Long) {
                updateProgress(progress)
            }

            override fun onSuccess(attachment: Attachment) {

                val map = HashMap<String, Any>()
                map.put("ACTION", "Uploaded Profile Picture")
                EventTracker.track(this@UserProfileActivity, map, userId)

                hideLoading()
                metaData?.run {
                    presenter.updateProfilePicture(attachment.url, this.userId)
                }
            }

            override fun onFailure(exception: Exception) {
                handler?.post {
                    hideLoading()
                    exception.printStackTrace()
                    showToast(getString(R.string.error_uploading_profile_pic))
                }
            }

            fun updateProgress(progress: Long) {}
        })
        t2.execute()
    }


    /**
     * Both storage and camera permission are required; otherwise both are requested with code 1.
     * The picker allows one photo, with the camera enabled, and the selection is read in
     * onActivityResult.
     */
    private fun onClickChangeDp() {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)) {
            hideKeyboard()
            FilePickerBuilder.instance
                .setMaxCount(1)
                .setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(true)
                .sortDocumentsBy(SortingTypes.NAME)
                .pickPhoto(this)
        } else {
            requestAppPermissions(1, *presenter.getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA))
        }
    }


    /**
     * A null response gives -1, which leaves the edit and chat flags unchanged. Each tab reuses a
     * fragment already attached to the pager when one of the right type is found, and otherwise
     * creates a new one. Unknown tab names get a BatchesTabFragment without the opened batch code.
     * Titles are lowercased so that getPositionByTitle can match them.
     */
    override fun onTabsLoaded(response: TabsResponseModel.TabsResponse?) {
        updateActionVisibility(response?.metaData?.type ?: -1)

        var currentFeatures: BaseFragment? = null

        response?.run {
            this@UserProfileActivity.metaData = response.metaData
            supportActionBar?.setDisplayShowTitleEnabled(false)
            userName.text = response.metaData.name
            ImageLoader.loadProfileImage(profilePicture, response.metaData.imageUrl, response.metaData.name)

            for (tabResponse in response.tabs) {

                val fragment: ProfileTabItem = when (tabResponse.tabName) {
                    ProfileTabType.INFO.value -> {
                        findTabFragment() as? FilterFragment
                            ?: FilterFragment.newInstance(response.metaData, tabResponse)
                    }
                    ProfileTabType.BATCHES.value -> {
                        findTabFragment() as? BatchesTabFragment
                            ?: BatchesTabFragment.newInstance(response.metaData, tabResponse, openedBatchCode)
                    }
                    ProfileTabType.COURSES.value -> {
                        findTabFragment() as? CoursesTabFragment
                            ?: CoursesTabFragment.newInstance(response.metaData, tabResponse)
                    }
                    ProfileTabType.PERFORMANCE.value -> {
                        findTabFragment() as? PerformanceTabFragment
                            ?: PerformanceTabFragment.newInstance(response.metaData, tabResponse)
                    }
                    ProfileTabType.PAYMENTS.value -> {
                        findTabFragment() as? PaymentsTabFragment
                            ?: PaymentsTabFragment.newInstance(response.metaData, tabResponse)
                    }
                    ProfileTabType.ASSIGNMENTS.value -> {
                        findTabFragment() as? AssignmentsTabFragment
                            ?: AssignmentsTabFragment.newInstance(response.metaData, tabResponse)
                    }
                    else -> BatchesTabFragment.newInstance(response.metaData, tabResponse)
                }

                pagerAdapter?.run { addFragment(fragment, tabResponse.tabName?.toLowerCase(Locale.getDefault())) }
            }
        }

        viewPagerProfileTabs.apply {
            adapter = pagerAdapter
            // Keeps every tab page alive. When the adapter is null the limit is 1.
            offscreenPageLimit = pagerAdapter?.run { count } ?: 1
        }

        viewPagerProfileTabs.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Logs the tab, updates the FAB for it and loads the fragment's data only the first
            // time, guarded by isDataLoaded.
            override fun onPageSelected(position: Int) {
                val fragment = pagerAdapter?.getItem(position) as? BaseFragment

                var map = HashMap<String, Any>()
                map.put("ACTION", "Profile Tab Clicked")

                if (!TextUtils.isEmpty(pagerAdapter?.getPageTitle(position))) {
                    map.put("tabName", pagerAdapter?.getPageTitle(position).toString())
                }

                EventTracker.track(this@UserProfileActivity, map, userId)

                this@UserProfileActivity.updateFab(fragment)
                if (fragment != null && !fragment.isDataLoaded()) {
                    fragment.loadData()
                }
            }

        })

        // Singular names become tab titles: "batch" turns into "batches", which is then looked up
        // in lowercase. A result of -1 leaves the pager on its first tab.
        if (!TextUtils.isEmpty(initialTabName)) {
            when (initialTabName) {
                "course" -> initialTabName = "courses"
                "payment" -> initialTabName = "payments"
                "batch" -> initialTabName = "batches"
                "assignment" -> initialTabName = "assignments"
            }
            if (pagerAdapter?.getPositionByTitle(initialTabName?.toLowerCase(Locale.getDefault())) != -1) {
                viewPagerProfileTabs.currentItem = pagerAdapter?.getPositionByTitle(initialTabName?.toLowerCase(Locale.getDefault())) ?: 0
            }
        }

        // The tab labels come from the adapter's page titles.
        findViewById<TabLayout>(R.id.profileTabs).setupWithViewPager(viewPagerProfileTabs)

        // Loads the tab that ends up showing. When it is position 0, no selection event fires for
        // it, so nothing else would load it.
        if (pagerAdapter != null && pagerAdapter!!.count > 0) {
            currentFeatures = pagerAdapter?.run { getItem(viewPagerProfileTabs.currentItem) } as? BaseFragment
            currentFeatures?.run {
                if (!isDataLoaded()) {
                    loadData()
                }
            }
        }

        // Opens a chat with this profile, using empty strings for a missing name or image.
        iv_chat?.setOnClickListener {
            metaData?.run {
                openChat(this.name ?: "", this.userId, this.imageUrl ?: "")
            }
        }

        metaData?.run {
            // Types other than student, parent or tutor map to GUEST. Only STUDENT and PARENT add
            // a call entry to the more sheet.
            profileUserRoleType = when (type) {
                UserRoleType.STUDENT.value -> UserRoleType.STUDENT
                UserRoleType.PARENT.value -> UserRoleType.PARENT
                UserRoleType.TUTOR.value -> UserRoleType.TUTOR
                else -> UserRoleType.GUEST
            }
        }
    }


    // Returns the fragment already attached to the pager for this tab, if any.
    private fun findTabFragment(): Fragment? =
        pagerAdapter?.let {
            // it.count is the number of fragments added so far, which equals the index the tab
            // being built will take. For example, the third tab is looked up with 2.
            ProfilePagerAdapter.findFragment(supportFragmentManager, viewPagerProfileTabs.id,
                it.count)
        }


    /**
     * Finishes without setting a result, even when the picture changed.
     */
    override fun closeScreen() {
        finish()
    }


    private fun updateActionVisibility(userType: Int) {
        // -1 means no metadata arrived, so the icons keep their current state.
        if (userType == -1) return

        // The edit icon shows for editors or on one's own profile. The chat icon shows only for
        // editors viewing someone else. For example, current user 7 viewing userId 7 gets the edit
        // icon but no chat icon.
        showEditIcon = if (canEditProfile() || (presenter.getCurrentUser().id == userId)) true else false
        showChatIcon = if (canEditProfile() && presenter.getCurrentUser().id != userId) true else false
        ediProfilePicture.visibility = if (showEditIcon) View.VISIBLE else View.GONE
        invalidateOptionsMenu()
    }


    override fun getBaseViewModel(): ActivityComponent? {
        return null
    }


}
