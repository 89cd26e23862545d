/*
 * Lets a user compose a push notification with optional SMS, banner image, landing screen,
 * recipients and scheduled time, then submits it through the injected presenter or through
 * AttachmentUploadService. onCreate injects the presenter and builds the views first. It then
 * fills the form from a view deeplink or from intent extras, and a PARAM_NOTIFICATION_DATA extra
 * switches on edit mode; listeners are attached last. Child screens report back through
 * onActivityResult, which updates the recipient flags and attachment fields that buildRequestJson
 * later turns into the request body. SMS length comes from a debounced text stream and arrives in
 * onSmsCountFetched.
 */
package co.valmera.app.ui.common.notifications.create

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notifications.NotificationResponseModel
import co.valmera.app.data.model.notifications.RecipientModel
import co.valmera.app.data.model.sms.SmsCountDetailModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.attachment.AttachmentUploadService
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.notifications.create.notificationRecipients.NotificationRecipientsActivity
import co.valmera.app.ui.common.notifications.landing.LandingActivity
import co.valmera.app.ui.common.notifications.landing.LandingModel
import co.valmera.mark.R

import com.bumptech.glide.Glide
import com.github.lzyzsd.circleprogress.DonutProgress
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import shared.app.core.ViewIds
import shared.app.core.bus.events.ActivityModule
import shared.app.core.utils.AnalyticsTracker as Analytics
import app.core.main.ui.common.sheets.BottomSheetListener
import app.core.main.ui.common.sheets.MyBottomSheetFragment
import shared.app.core.ui.common.notifications.create.NotificationsPresenter
import shared.app.core.ui.common.notifications.create.NotificationsView
import shared.app.core.ui.common.notifications.create.SmsInfoDialog
import app.core.main.ui.common.dialogs.datetime.DatePickerFragment
import app.core.main.ui.common.dialogs.datetime.TimePickerFragment
import shared.app.core.ui.common.recipients.adapter.RecipientsAdapter
import shared.app.core.utils.AnalyticsTracker
import app.ui.date.AppConstants
import app.ui.date.DateUtils2
import shared.app.core.utils.DeeplinkNavigator
import app.ui.date.ErrorLogger
import app.ui.date.FileUtils
import app.ui.date.ImageLoader

import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlin.math.roundToInt

/**
 * Acts as the presenter's NotificationsView, receives chip removals from RecipientsAdapter and
 * choices from the attachment bottom sheet. All form state lives in the fields below and is read
 * back when the request is built.
 */
class CreateNotificationsActivity : BaseActivity(), NotificationsView, RecipientsAdapter.Listener, BottomSheetListener {
    /**
     * Created once, from the first SMS count response that carries info messages; until then
     * tapping the SMS info text shows nothing.
     */
    private var infoDialog: SmsInfoDialog? = null
    /**
     * Carries message text from the text watcher to the debounced SMS count request built in
     * setupViews; null until setupViews runs.
     */
    private var debounceSubject: PublishSubject<String>? = null

    @Inject
    lateinit var presenter: NotificationsPresenter<NotificationsView>

    /**
     * Landing screen chosen in LandingActivity or restored from deeplinkForEdit. It is serialized
     * into the request as deeplinkForEdit and passed back to LandingActivity when the user changes
     * it.
     */
    var landingModel: LandingModel? = null
    /**
     * Set to "icon" or "text" just before the attachment bottom sheet is shown, so it is
     * initialized by the time onBottomSheetItemClicked reads it for analytics.
     */
    lateinit var clickFrom: String


    /**
     * Created in setupViews and changed in place by the date and time pickers; sendNotification
     * does nothing at all while it is null.
     */
    private var scheduleCalendar: Calendar? = null

    /**
     * Id of the notification being edited, copied from PARAM_NOTIFICATION_DATA, or -1 for a new
     * one. Edit calls unwrap it with !!, so edit mode relies on that data carrying an id.
     */
    private var notificationId: Int? = -1

    /**
     * Length of the message loaded in edit mode; it is only reported in the SMS toggle analytics
     * event.
     */
    private var messageCount: Int = 0
    /**
     * Taken from the landing screen result under TOTAL_NOTIFICATION_COUNT, with 0 when that extra
     * is missing.
     */
    private var totalNotificationCount: Int = 0

    /**
     * The meaning depends on attachmentIsUrl. When it is false, attachmentPath is a local file
     * path picked on the device. When it is true, attachmentPath is only the display name of a
     * remote image whose address is in attachmentUrl. An empty path means no attachment.
     */
    private var attachmentPath: String? = ""
    private var attachmentUrl: String = ""
    private var attachmentIsUrl: Boolean = false

    private val TAG = "CreateNotificationsActi"
    private var textWatcher: TextWatcher? = null

    /**
     * Subscription to the debounced SMS count stream, disposed in onDestroy.
     */
    private var disposable: Disposable? = null

    /**
     * Dispatches results from child screens: 236 is the image library web view, 101 the landing
     * screen and 112 the recipient picker, while the 233 branch reads a SELECTED_PHOTOS list of
     * URIs. Any other code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            233 -> {
                if (resultCode == Activity.RESULT_OK && data != null && data.getStringArrayListExtra("SELECTED_PHOTOS") != null) {
                    val selectedPhotos: ArrayList<Uri>? = data.getParcelableArrayListExtra("SELECTED_PHOTOS")
                    if (selectedPhotos != null && selectedPhotos.size > 0) {
                        var selectedPhotoUri: Uri? = null
                        // Only the path of the last URI survives the loop; openFilePicker limits
                        // selection to one photo, so normally there is a single entry.
                        for (uri in selectedPhotos) {
                            selectedPhotoUri = uri
                            attachmentPath = FileUtils.getFilePath(this, selectedPhotoUri!!.toString())
                        }
                        // Picking a local file clears any earlier remote image. buildRequestJson
                        // then sends only the file name, and sendNotification routes the send
                        // through the upload service.
                        attachmentIsUrl = false
                        attachmentUrl = ""
                        val llImageAtttach = findViewById<View>(ViewIds.layout_image_atttach)
                        llImageAtttach.visibility = View.VISIBLE
                        llImageAtttach.findViewById<ImageView>(ViewIds.iv_download_attachment).visibility = View.GONE
                        ImageLoader.loadImage(
                            llImageAtttach.findViewById<ImageView>(ViewIds.iv_attachment),
                            attachmentPath
                        )
                        llImageAtttach.findViewById<ProgressBar>(ViewIds.pb_downloading).visibility = View.GONE

                        // The file is decoded only to read its size. If the path is empty or
                        // cannot be decoded, bitmap is null and the ratio becomes 0, which shows
                        // the incorrect-resolution hint.
                        val mImageFile = File(attachmentPath ?: "")
                        val bmOptions = BitmapFactory.Options()
                        val bitmap = BitmapFactory.decodeFile(
                            mImageFile.absolutePath,
                            bmOptions
                        )
                        val llImageResolutionCorrect = findViewById<LinearLayout>(ViewIds.ll_image_resolution_correct)
                        val llImageResolutionIncorrect = findViewById<LinearLayout>(ViewIds.ll_image_resolution_incorrect)
                        // Banner images are expected at a 2:1 aspect ratio
                        val aspectRatio = if (bitmap != null) calculateAspectRatio(bitmap.width, bitmap.height) else 0
                        // Rounded ratios are compared, so 1200x600 (2.0) and 1000x600 (about 1.67)
                        // both count as correct. 800x600 (about 1.33) rounds to 1 and shows the
                        // warning.
                        if (aspectRatio == 2) {
                            llImageResolutionCorrect.visibility = View.VISIBLE
                            llImageResolutionIncorrect.visibility = View.GONE
                        } else {
                            llImageResolutionIncorrect.visibility = View.VISIBLE
                            llImageResolutionCorrect.visibility = View.GONE
                        }

                        attachmentPath?.let {
                            llImageAtttach.findViewById<TextView>(ViewIds.tv_attachment).text = fileNameFromPath(it)
                        }
                        llImageAtttach.findViewById<ImageView>(ViewIds.iv_attachment_type).setImageResource(R.drawable.ic_image_black)
                        // Removing clears only the path. attachmentIsUrl is already false here, so
                        // the request then carries no image.
                        llImageAtttach.findViewById<ImageView>(ViewIds.iv_remove_attachment).setOnClickListener {
                            llImageResolutionIncorrect.visibility = View.GONE
                            llImageResolutionCorrect.visibility = View.GONE
                            llImageAtttach.visibility = View.GONE
                            attachmentPath = ""
                        }
                        val scrollLayout = findViewById<ScrollView>(ViewIds.scroll_layout)
                        // Posted so the scroll runs after the newly visible attachment layout has
                        // been laid out, letting the view reach its real bottom.
                        scrollLayout.post {
                            scrollLayout.fullScroll(View.FOCUS_DOWN)
                        }
                    }
                }
            }
            236 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val bundle = data.getBundleExtra("data")
                    val imgUrl = bundle?.getString("imgUrl")
                    val imgTitle = bundle?.getString("imgTitle")
                    // Only addresses starting with https are accepted; anything else leaves the
                    // current attachment untouched. The returned image title becomes
                    // attachmentPath and is later sent as imageName.
                    if (imgUrl != null && imgUrl.startsWith("https")) {
                        val llImageAtttach = findViewById<View>(ViewIds.layout_image_atttach)
                        val llImageResolutionCorrect = findViewById<LinearLayout>(ViewIds.ll_image_resolution_correct)
                        llImageAtttach.visibility = View.VISIBLE
                        llImageAtttach.findViewById<ImageView>(ViewIds.iv_download_attachment).visibility = View.GONE
                        findViewById<LinearLayout>(ViewIds.ll_image_resolution_incorrect).visibility = View.GONE
                        llImageResolutionCorrect.visibility = View.VISIBLE
                        attachmentUrl = imgUrl.trim()
                        attachmentPath = imgTitle?.trim()
                        attachmentIsUrl = true
                        Glide.with(baseContext).load(attachmentUrl)
                            .into(llImageAtttach.findViewById<ImageView>(ViewIds.iv_attachment))

                        llImageAtttach.findViewById<ProgressBar>(ViewIds.pb_downloading).visibility = View.GONE


                        llImageAtttach.findViewById<TextView>(ViewIds.tv_attachment).text = attachmentPath
                        llImageAtttach.findViewById<ImageView>(ViewIds.iv_attachment_type).setImageResource(R.drawable.ic_image_black)
                        llImageAtttach.findViewById<ImageView>(ViewIds.iv_remove_attachment).setOnClickListener {
                            llImageAtttach.visibility = View.GONE
                            llImageResolutionCorrect.visibility = View.GONE
                            attachmentPath = ""
                            attachmentUrl = ""
                            attachmentIsUrl = false
                        }
                        val scrollLayout = findViewById<ScrollView>(ViewIds.scroll_layout)
                        scrollLayout.post {
                            scrollLayout.fullScroll(View.FOCUS_DOWN)
                        }
                    }
                }
            }
            // The landing label prefers nameId.name and falls back to screen. When the chosen one
            // is empty, the model is still stored, but the label and change text stay as they
            // were.
            101 -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    totalNotificationCount = data.getIntExtra("TOTAL_NOTIFICATION_COUNT", 0)
                    val lm = data.getParcelableExtra<LandingModel>("param_landing_model")
                    if (lm != null) {
                        landingModel = lm
                        if (lm.nameId != null) {
                            if (!TextUtils.isEmpty(lm.nameId?.name)) {
                                findViewById<TextView>(ViewIds.tvLanding).text = lm.nameId?.name ?: ""
                                findViewById<TextView>(ViewIds.tvChangeLanding).visibility = View.VISIBLE
                            }
                        } else {
                            if (!TextUtils.isEmpty(lm.screen)) {
                                findViewById<TextView>(ViewIds.tvLanding).text = lm.screen
                                findViewById<TextView>(ViewIds.tvChangeLanding).visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
            112 -> {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    // The chip labels are rebuilt from scratch from whatever the picker returns,
                    // in the order batches, courses, app downloads. For example, 3 batches and 2
                    // courses give the chips "3 Batch(s)" and "2 Course(s)". onRecipientRemoved
                    // later relies on these label suffixes.
                    selectedRecipientNames = java.util.ArrayList()

                    appDownloadsRecipient = data.getParcelableExtra("PARAM_APP_DOWNLOADS_OBJECT")
                    batchRecipients = data.getParcelableArrayListExtra("PARAM_SELECTED_BATCHES_ARRAY")
                    courseRecipients = data.getParcelableArrayListExtra("PARAM_SELECTED_COURSES_ARRAY")
                    unselectedBatchRecipients = data.getParcelableArrayListExtra("PARAM_UNSELECTED_BATCHES_ARRAY")
                    unselectedCourseRecipients = data.getParcelableArrayListExtra("PARAM_UNSELECTED_COURSES_ARRAY")

                    // -1 is used when the picker omits a flag. buildRequestJson leaves allCourses
                    // and allBatches out of the request while they stay -1.
                    allCoursesSelected = data.getIntExtra("PARAM_ALL_COURSES_SELECTED", -1)
                    allBatchesSelected = data.getIntExtra("PARAM_ALL_BATCHES_SELECTED", -1)

                    batchRecipients?.let {
                        if (it.size > 0) {
                            batchesSelected = true
                            val batches = it.size
                            val label = "$batches Batch(s)"
                            selectedRecipientNames?.add(label)
                        }
                    }
                    courseRecipients?.let {
                        if (it.size > 0) {
                            coursesSelected = true
                            val courses = it.size
                            val label = "$courses Course(s)"
                            selectedRecipientNames?.add(label)
                        }
                    }
                    if (appDownloadsRecipient != null && appDownloadsRecipient?.name != null) {
                        appDownloadsSelected = true
                        selectedRecipientNames?.add(appDownloadsRecipient?.name!!)
                    }

                    // If none of the three flags came back true, the chips are cleared and the
                    // user is asked to pick again.
                    if (appDownloadsSelected || batchesSelected || coursesSelected) {
                        selectedRecipientNames?.let {
                            recipientsAdapter?.setRecipients(it)
                        }
                    } else {
                        if (selectedRecipientNames != null) {
                            recipientsAdapter?.clearRecipients()
                        }
                        showMessage(getString(R.string.select_atleast_one_recipient))
                    }
                } else {
                    // For example, cancelling the picker after 3 batches had been chosen sets
                    // batchesSelected back to true, and the chips stay unchanged.
                    batchesSelected = !batchRecipients.isNullOrEmpty()
                    coursesSelected = !courseRecipients.isNullOrEmpty()
                    appDownloadsSelected = appDownloadsRecipient?.name != null
                }
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_notifications)
        attachPresenter()
        // setupViews must run before the form is filled, because it creates the text watcher,
        // scheduleCalendar and recipientsAdapter that populateFromNotification uses.
        setupViews()


        // A view intent carries the draft in its URI path: segment 2 is the title, segment 3 the
        // message and segment 4 an image URL, applied according to the segment count. For example,
        // the segments [a, b, Hello, Body] fill only the title and message. Other counts fill
        // nothing but still mark the screen as opened from a deeplink.
        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            try {
                if (presenter.isUserLoggedIn()) {
                    val segmentList = intent.data?.pathSegments
                    when (segmentList?.size) {
                        3 -> {
                            findViewById<EditText>(ViewIds.et_notification_title).setText(segmentList!![2])
                        }
                        4 -> {
                            findViewById<EditText>(ViewIds.et_notification_title).setText(segmentList!![2])
                            findViewById<EditText>(ViewIds.et_notification_text).setText(segmentList[3])
                        }
                        5 -> {
                            findViewById<EditText>(ViewIds.et_notification_title).setText(segmentList!![2])
                            findViewById<EditText>(ViewIds.et_notification_text).setText(segmentList[3])
                            if (!segmentList[4].isNullOrEmpty()) {
                                setupImageAttachment(segmentList[4].trim())
                            }
                        }
                    }
                    openedFromDeeplink = true
                } else {
                    // A signed-out user is sent to the login landing screen, and this screen
                    // closes.
                    startActivity(Intent(this, LoginLandingActivity::class.java))
                    finish()
                }
            } catch (e: Exception) {
                ErrorLogger.logException(e)
                showToast(R.string.error_loading)
                finish()
                return
            }
        } else {
            // Extras can prefill the title, detail and banner URL independently; each is applied
            // only when its key is present.
            if (intent.hasExtra("PARAM_NOTIFICATION_TITLE_TEXT")) {
                val title = intent.getStringExtra("PARAM_NOTIFICATION_TITLE_TEXT")
                findViewById<EditText>(ViewIds.et_notification_title).setText(title)
            }
            if (intent.hasExtra("PARAM_NOTIFICATION_DETAIL_TEXT")) {
                val detail = intent.getStringExtra("PARAM_NOTIFICATION_DETAIL_TEXT")
                findViewById<EditText>(ViewIds.et_notification_text).setText(detail)
            }
            if (intent.hasExtra("PARAM_NOTIFICATION_BANNER_IMAGE_URL")) {
                val url = intent.getStringExtra("PARAM_NOTIFICATION_BANNER_IMAGE_URL")
                if (!url.isNullOrEmpty()) {
                    setupImageAttachment(url.trim())
                }
            }
            // Edit mode is switched on only after populateFromNotification returns, so code
            // running inside it still sees isEdit as false.
            if (intent.hasExtra("PARAM_NOTIFICATION_DATA")
                && intent.getParcelableExtra<NotificationResponseModel.NotificationData>("PARAM_NOTIFICATION_DATA") != null
            ) {
                populateFromNotification(intent)
                isEdit = true
            }
        }
        // Listeners are wired last, because setupListeners reads isEdit to decide whether to
        // overwrite the schedule text. For a new notification it also checks the SMS box, which
        // triggers the first SMS count fetch.
        setupListeners()
    }

    /**
     * Makes back navigation open the login landing screen instead of returning to a previous
     * screen, because a deeplink may have started this activity on its own.
     */
    private var openedFromDeeplink = false

    /**
     * Shows a remote image as the attachment for deeplink and extra URLs. The last path segment
     * becomes both the displayed name and the request name: a URL whose path ends in
     * banners/sale.png is named sale.png. The resolution is marked correct without checking the
     * image.
     */
    fun setupImageAttachment(url: String) {
        val llImageAtttach = findViewById<View>(ViewIds.layout_image_atttach)
        val llImageResolutionCorrect = findViewById<LinearLayout>(ViewIds.ll_image_resolution_correct)
        llImageAtttach.visibility = View.VISIBLE
        llImageAtttach.findViewById<ImageView>(ViewIds.iv_download_attachment).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.ll_image_resolution_incorrect).visibility = View.GONE
        llImageResolutionCorrect.visibility = View.VISIBLE
        val imgName = fileNameFromPath(url)
        attachmentUrl = url
        attachmentPath = imgName
        attachmentIsUrl = true
        Glide.with(baseContext).load(url)
            .into(llImageAtttach.findViewById<ImageView>(ViewIds.iv_attachment))

        llImageAtttach.findViewById<ProgressBar>(ViewIds.pb_downloading).visibility = View.GONE

        llImageAtttach.findViewById<TextView>(ViewIds.tv_attachment).text = imgName
        llImageAtttach.findViewById<ImageView>(ViewIds.iv_attachment_type).setImageResource(R.drawable.ic_image_black)
        llImageAtttach.findViewById<ImageView>(ViewIds.iv_remove_attachment).setOnClickListener {
            llImageAtttach.visibility = View.GONE
            llImageResolutionCorrect.visibility = View.GONE
            attachmentPath = ""
            attachmentUrl = ""
            attachmentIsUrl = false
        }
        val scrollLayout = findViewById<ScrollView>(ViewIds.scroll_layout)
        scrollLayout.post {
            scrollLayout.fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * Sends the event name to the app event log; the tracker call itself receives only the
     * activity, not the name.
     */
    fun trackEvent(eventString: String) {
        AnalyticsTracker.getInstance().track(this)
        AppConstants.logEvent(eventString)
    }

    /**
     * Recipient state from the last picker result. The arrays are sent back to the picker so it
     * can show the previous choice, and buildRequestJson turns their value fields into id arrays.
     * The selected flags, not the presence of the arrays, decide whether courseIdArr, batchIdArr
     * and appDownloads are sent.
     */
    private var batchRecipients: ArrayList<RecipientModel>? = null
    private var courseRecipients: ArrayList<RecipientModel>? = null
    private var unselectedBatchRecipients: ArrayList<RecipientModel>? = null
    private var unselectedCourseRecipients: ArrayList<RecipientModel>? = null
    private var appDownloadsRecipient: RecipientModel? = null
    private var appDownloadsSelected: Boolean = false
    private var coursesSelected: Boolean = false
    private var batchesSelected: Boolean = false
    /**
     * Chip labels shown by recipientsAdapter and sent as the recipients string. It is only ever
     * reassigned to a new list, so the !! in the send button handler holds.
     */
    private var selectedRecipientNames: ArrayList<String>? = ArrayList()
    private var allCoursesSelected: Int? = -1
    private var allBatchesSelected: Int? = -1
    /**
     * True once the screen has been opened with existing notification data. Edit mode blocks the
     * recipient picker and chip removal, and the request then omits all recipient fields.
     */
    private var isEdit: Boolean = false

    companion object

    /**
     * For new notifications, launches the picker with the current selection under request code
     * 112. In edit mode recipients cannot change, and only a toast is shown.
     */
    fun openRecipientPicker() {
        if (!isEdit) {
            val recipientIntent = Intent(this, NotificationRecipientsActivity::class.java)
            recipientIntent.putExtra("PARAM_ALL_COURSES_SELECTED", allCoursesSelected)
            recipientIntent.putExtra("PARAM_ALL_BATCHES_SELECTED", allBatchesSelected)
            // Selection flags are reset before launching the picker. The result handler sets them
            // again only for groups that still have entries; a cancelled picker restores them
            // from the kept arrays.
            batchRecipients?.let { it ->
                batchesSelected = false
                recipientIntent.putExtra("PARAM_SELECTED_BATCHES_ARRAY", it)
            }
            courseRecipients?.let { it ->
                coursesSelected = false
                recipientIntent.putExtra("PARAM_SELECTED_COURSES_ARRAY", it)
            }
            appDownloadsRecipient?.let {
                appDownloadsSelected = false
                recipientIntent.putExtra("PARAM_APP_DOWNLOADS_OBJECT", it)
            }
            unselectedBatchRecipients?.let {
                recipientIntent.putExtra("PARAM_UNSELECTED_BATCHES_ARRAY", it)
            }
            unselectedCourseRecipients?.let {
                recipientIntent.putExtra("PARAM_UNSELECTED_COURSES_ARRAY", it)
            }

            startActivityForResult(recipientIntent, 112)
        } else {
            Toast.makeText(this, getString(R.string.you_cant_edit_this), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the library photo picker, limited to a single image, with folders hidden and documents
     * sorted by name.
     */
    fun openFilePicker() {
        FilePickerBuilder.instance.setMaxCount(1)
            .setActivityTheme(R.style.FilePickerTheme)
            .showFolderView(false)
            .sortDocumentsBy(SortingTypes.NAME).pickPhoto(this)
    }

    /**
     * Fills the form from an existing notification. Views are set here before setupListeners
     * attaches its change listeners, so setting the SMS box and the schedule switch fires none of
     * them. That is why the text watcher is attached by hand when SMS is on.
     */
    @SuppressLint("SetTextI18n")
    fun populateFromNotification(intent: Intent) {
        val notificationData = intent.getParcelableExtra<NotificationResponseModel.NotificationData>("PARAM_NOTIFICATION_DATA")

        notificationId = notificationData?.id
        recipientsAdapter?.setRemovable(false)
        // Asserts the extra is present; onCreate calls this only after checking that the extra is
        // not null.
        notificationData!!

        // The stored type goes into the title field after conversion by DateUtils2.toDisplayText,
        // mirroring buildRequestJson, which sends the title field as notificationType.
        if (!TextUtils.isEmpty(notificationData.type)) {
            findViewById<EditText>(ViewIds.et_notification_title).setText(DateUtils2.toDisplayText(notificationData.type))
        }
        if (notificationData.sendSMS != null && notificationData.sendSMS == 1) {
            findViewById<CheckBox>(ViewIds.cb_send_sms_homework_old).isChecked = true
            findViewById<TextView>(ViewIds.sms_unit_info_tv).visibility = View.VISIBLE
            findViewById<DonutProgress>(ViewIds.donut_progress).visibility = View.VISIBLE
            findViewById<EditText>(ViewIds.et_notification_text).addTextChangedListener(textWatcher)
        }

        if (!TextUtils.isEmpty(notificationData.message)) {
            findViewById<EditText>(ViewIds.et_notification_text).setText(notificationData.message)
            messageCount = notificationData.message!!.length
        }

        // The landing screen is restored from the JSON stored as deeplinkForEdit, which
        // buildRequestJson writes from landingModel with Gson.
        if (!TextUtils.isEmpty(notificationData.deeplinkForEdit)) {
            val lm = Gson().fromJson(notificationData.deeplinkForEdit, LandingModel::class.java)
            lm?.let {
                landingModel = it
                if (lm.nameId != null) {
                    if (!TextUtils.isEmpty(lm.nameId?.name)) {
                        findViewById<TextView>(ViewIds.tvLanding).text = lm.nameId?.name ?: ""
                        findViewById<TextView>(ViewIds.tvChangeLanding).visibility = View.VISIBLE
                    }
                } else {
                    if (!TextUtils.isEmpty(lm.screen)) {
                        findViewById<TextView>(ViewIds.tvLanding).text = lm.screen
                        findViewById<TextView>(ViewIds.tvChangeLanding).visibility = View.VISIBLE
                    }
                }
            }
        }

        // A non-empty scheduledAt turns scheduling on. It is parsed with the date_format_Z_gmt
        // resource into the existing scheduleCalendar, which setupViews created, and then shown in
        // the display format.
        if (!TextUtils.isEmpty(notificationData.scheduledAt)) {
            findViewById<SwitchCompat>(ViewIds.sw_later_schedule).isChecked = true
            findViewById<Button>(ViewIds.b_done).text = getString(R.string.schedule)
            findViewById<LinearLayout>(ViewIds.ll_schedule_later).visibility = View.VISIBLE
            println(
                "Scheduled at time received from server: ${
                    notificationData.scheduledAt
                }"
            )
            scheduleCalendar?.time = DateUtils2.parse(
                notificationData.scheduledAt,
                resources.getString(R.string.date_format_Z_gmt)
            )
            println(
                "Scheduled at time received from server to IST: ${scheduleCalendar?.time}"
            )
            findViewById<TextView>(ViewIds.tv_data_time_schedule).text = DateUtils2.formatDate(
                scheduleCalendar?.time,
                resources.getString(R.string.date_format_hour_minute_month_name)
            )
        }

        // The server image is displayed without being copied into the attachment fields; those
        // change only if the user attaches another image.
        if (!TextUtils.isEmpty(notificationData.imageUrl)) {
            val llImageAtttach = findViewById<View>(ViewIds.layout_image_atttach)
            llImageAtttach.visibility = View.VISIBLE
            ImageLoader.loadImage(
                llImageAtttach.findViewById<ImageView>(ViewIds.iv_attachment),
                notificationData.imageUrl,
                R.drawable.course_placeholder
            )
            llImageAtttach.findViewById<ImageView>(ViewIds.iv_download_attachment).visibility = View.GONE
            llImageAtttach.findViewById<ProgressBar>(ViewIds.pb_downloading).visibility = View.GONE
            // Without an image name, the label is made invisible rather than gone, so it keeps its
            // space in the row.
            if (!TextUtils.isEmpty(notificationData.imageName)) {
                llImageAtttach.findViewById<TextView>(ViewIds.tv_attachment).visibility = View.VISIBLE
                llImageAtttach.findViewById<TextView>(ViewIds.tv_attachment).text = notificationData.imageName
            } else {
                llImageAtttach.findViewById<TextView>(ViewIds.tv_attachment).visibility = View.INVISIBLE
            }
            llImageAtttach.findViewById<ImageView>(ViewIds.iv_attachment_type).setImageResource(R.drawable.ic_image_black)
            llImageAtttach.findViewById<ImageView>(ViewIds.iv_remove_attachment).setOnClickListener {
                llImageAtttach.visibility = View.GONE
                attachmentPath = ""
            }
        }

        // Stored recipients arrive as one comma-separated string, and each piece becomes a chip;
        // "A,B" gives two chips.
        if (!TextUtils.isEmpty(notificationData.recipients)) {
            val list = notificationData.recipients!!.split(",")

            recipientsAdapter?.setRecipients(list.toCollection(java.util.ArrayList()))
        }
    }

    /**
     * Drops focus from both text fields and hides the keyboard; it runs before the date picker
     * opens.
     */
    fun clearFocusAndHideKeyboard() {
        findViewById<EditText>(ViewIds.et_notification_text).clearFocus()
        findViewById<EditText>(ViewIds.et_notification_title).clearFocus()
        hideKeyboard()
    }

    /**
     * Must run before anything touches presenter, because presenter is a lateinit field filled by
     * injection.
     */
    fun attachPresenter() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Both add-attachment views open the same two-item sheet. Item ids 0 and 1 lead, in
     * onBottomSheetItemClicked, to the library web view and the device picker, and clickFrom
     * records which view was tapped.
     */
    fun setupListeners() {
        findViewById<ImageView>(ViewIds.iv_add_attachment).setOnClickListener {
            val items: ArrayList<MyBottomSheetDTO> = arrayListOf(
                MyBottomSheetDTO("Select From Library", R.drawable.ic_image_gray, 0),
                MyBottomSheetDTO("Upload Image", R.drawable.ic_upload_gray, 1)
            )
            this.clickFrom = "icon"
            val bottomSheetFragment =
                MyBottomSheetFragment(
                    supportFragmentManager,
                    this@CreateNotificationsActivity,
                    true
                )
            bottomSheetFragment.show(supportFragmentManager, "Select Upload Type")
            bottomSheetFragment.setItems(items)
        }

        findViewById<TextView>(ViewIds.tv_add_attachment).setOnClickListener {
            val items: ArrayList<MyBottomSheetDTO> = arrayListOf(
                MyBottomSheetDTO("Select From Library", R.drawable.ic_image_gray, 0),
                MyBottomSheetDTO("Upload Image", R.drawable.ic_upload_gray, 1)
            )
            this.clickFrom = "text"
            val bottomSheetFragment =
                MyBottomSheetFragment(
                    supportFragmentManager,
                    this@CreateNotificationsActivity,
                    true
                )
            bottomSheetFragment.show(supportFragmentManager, "Select Upload Type")
            bottomSheetFragment.setItems(items)
        }

        findViewById<LinearLayout>(ViewIds.ll_btn_schedule_later).setOnClickListener {
            onSelectDateTimeClicked()
        }

        // A new notification shows the current time as the schedule label; edit mode keeps the
        // time set by populateFromNotification.
        if (!isEdit) {
            findViewById<TextView>(ViewIds.tv_data_time_schedule).text = DateUtils2.formatDate(
                Calendar.getInstance().time,
                resources.getString(R.string.date_format_hour_minute_month_name)
            )
        }

        findViewById<SwitchCompat>(ViewIds.sw_later_schedule).setOnCheckedChangeListener { buttonView, isChecked ->
            val extrasPushNotificationSchedule: HashMap<String, Any> = hashMapOf()
            extrasPushNotificationSchedule.put("isEdit", isEdit)
            extrasPushNotificationSchedule.put("isChecked", isChecked)
            if (isChecked) {
                trackEvent("Notif schedule click")
                findViewById<Button>(ViewIds.b_done).text = getString(R.string.schedule)
                findViewById<LinearLayout>(ViewIds.ll_schedule_later).visibility = View.VISIBLE

                // Each time scheduling is switched on for a new notification, the calendar
                // restarts from now, while edit mode keeps the loaded time. Switching off leaves
                // the calendar as it is, and buildRequestJson then sends an empty scheduledAt.
                if (!isEdit) {
                    scheduleCalendar = Calendar.getInstance()
                    findViewById<TextView>(ViewIds.tv_data_time_schedule).text = DateUtils2.formatDate(
                        scheduleCalendar?.time,
                        resources.getString(R.string.date_format_hour_minute_month_name)
                    )
                }
            } else {
                findViewById<Button>(ViewIds.b_done).text = getString(R.string.send)
                findViewById<LinearLayout>(ViewIds.ll_schedule_later).visibility = View.GONE
            }
            Analytics.logEvent(this, "Schedule toggled", extrasPushNotificationSchedule)
        }

        // Passes the current landing model, if any, so LandingActivity can show it; the choice
        // returns under request code 101.
        findViewById<LinearLayout>(ViewIds.llLandingContainer).setOnClickListener {
            val extrasPushNotificationDirectLandingClick: HashMap<String, Any> = hashMapOf()
            extrasPushNotificationDirectLandingClick.put("isEdit", isEdit)

            val landingIntent = Intent(this, LandingActivity::class.java)
            landingModel?.let {
                extrasPushNotificationDirectLandingClick.put("selectedScreen", it.screen.toString())
                landingIntent.putExtra("param_landing_model", landingModel)
            } ?: run {
                extrasPushNotificationDirectLandingClick.put("selectedScreen", "None")
            }
            Analytics.logEvent(this, "Landing screen clicked", extrasPushNotificationDirectLandingClick)

            startActivityForResult(landingIntent, 101)
        }

        // The recipients row and the add icon both open the picker; only the icon logs an
        // analytics event first.
        val listener = View.OnClickListener { openRecipientPicker() }
        findViewById<LinearLayout>(ViewIds.ll_select_recipients).setOnClickListener(listener)

        val addRecipientClickListener = View.OnClickListener {
            val extrasAddNewRecipient: HashMap<String, Any> = hashMapOf()
            extrasAddNewRecipient.put("isEdit", true)
            recipientsAdapter?.let {
                extrasAddNewRecipient.put("selectedCount", it.getItemCount())
            }
            Analytics.logEvent(this, "Add recipient clicked", extrasAddNewRecipient)
            openRecipientPicker()
        }

        findViewById<ImageView>(ViewIds.iv_add_recipient).setOnClickListener(addRecipientClickListener)

        // A new notification needs at least one recipient chip before validation, while edit mode
        // goes straight to validateAndSend.
        findViewById<Button>(ViewIds.b_done).setOnClickListener {
            trackEvent("Notification send click")
            if (!isEdit) {
                if (selectedRecipientNames?.size!! > 0) {
                    validateAndSend()
                } else {
                    showMessage(getString(R.string.select_atleast_one_recipient))
                }
            } else {
                validateAndSend()
            }
        }

        // The click listener only logs analytics. The checked-change listener below does the work,
        // and it also fires when isChecked is set from code.
        findViewById<CheckBox>(ViewIds.cb_send_sms_homework_old).setOnClickListener {
            val extrasPushNotificationSMSToggle: HashMap<String, Any> = hashMapOf()
            extrasPushNotificationSMSToggle.put("msgLength", findViewById<EditText>(ViewIds.et_notification_text).text.toString().length)
            extrasPushNotificationSMSToggle.put("msgCount", messageCount)
            extrasPushNotificationSMSToggle.put("isNotificationEdit", isEdit)
            Analytics.logEvent(this, "SMS toggled", extrasPushNotificationSMSToggle)
        }

        // Checking the box fetches the count at once for the current text, after which the watcher
        // takes over with debounced fetches. Unchecking hides the counter and detaches the
        // watcher.
        findViewById<CheckBox>(ViewIds.cb_send_sms_homework_old).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<TextView>(ViewIds.sms_unit_info_tv).visibility = View.VISIBLE
                findViewById<DonutProgress>(ViewIds.donut_progress).visibility = View.VISIBLE
                presenter.fetchSmsCount(
                    findViewById<EditText>(ViewIds.et_notification_text).text.toString(),
                    "TYPE_CUSTOM_NOTIFICATION"
                )
                findViewById<EditText>(ViewIds.et_notification_text).addTextChangedListener(textWatcher)
            } else {
                findViewById<TextView>(ViewIds.sms_unit_info_tv).visibility = View.GONE
                findViewById<DonutProgress>(ViewIds.donut_progress).visibility = View.GONE
                findViewById<EditText>(ViewIds.et_notification_text).removeTextChangedListener(textWatcher)
            }
        }

        // Runs after the listener is attached, so a new notification starts with SMS on and an
        // immediate count fetch.
        if (!isEdit) {
            findViewById<CheckBox>(ViewIds.cb_send_sms_homework_old).isChecked = true
        }
    }

    /**
     * Needs scheduleCalendar, which setupViews always creates. A scheduled time the presenter
     * reports as past stops the send with an error. Remote-image notifications go straight to the
     * presenter and the screen stays open until onNotificationSaved. All others, with or without a
     * local file, are handed to AttachmentUploadService, and the screen closes right away. Both
     * paths post ActivityModule on the app event bus.
     */
    fun sendNotification(apiTag: String) {
        scheduleCalendar?.let { calendar ->
            if (findViewById<SwitchCompat>(ViewIds.sw_later_schedule).isChecked && presenter.isTimeInPast(calendar)) {
                showError(getString(R.string.notification_time_should_after_current_time))
            } else {

                if (attachmentIsUrl) {
                    submitNotification()
                } else {
                    // The service receives the local path in PARAM_PHOTOS only when one is set. It
                    // also gets the id to edit or -1, the API tag chosen by validateAndSend, and
                    // the same JSON that submitNotification would send.
                    val intent = Intent(this, AttachmentUploadService::class.java)
                    val bundle = Bundle()
                    if (!TextUtils.isEmpty(attachmentPath)) {
                        val photos = java.util.ArrayList<String>()
                        photos.add(attachmentPath!!)
                        bundle.putStringArrayList("PARAM_PHOTOS", photos)
                    }
                    if (isEdit) {
                        bundle.putInt("PARAM_ID", notificationId!!)
                    } else {
                        bundle.putInt("PARAM_ID", -1)
                    }
                    bundle.putString("PARAM_NOTIF_TITLE", "Sending Notification")
                    bundle.putString("PARAM_API_TAG", apiTag)
                    bundle.putString("PARAM_JSON_OBJECT", buildRequestJson())

                    intent.putExtra("PARAM_BUNDLE", bundle)
                    startService(intent)
                    showToast(R.string.sending_notification_check_notification_for_details)

                    val extras: HashMap<String, Any> = hashMapOf()
                    extras.put("totalNotification", totalNotificationCount)
                    onBackPressed()
                }
                val component = (applicationContext as ValmeraApplication).eventBus
                component.send(ActivityModule())
            }
        }
    }

    /**
     * Rounds width divided by height to the nearest whole number; 1920x1080 gives about 1.78 and
     * returns 2.
     */
    fun calculateAspectRatio(iWidth: Int, iHeight: Int): Int {
        val ratio = iWidth.toFloat() / iHeight
        return ratio.roundToInt()
    }

    /**
     * The title needs at least 3 characters, so "Hi" is rejected. Sending then also needs a
     * selected recipient group or edit mode, plus a non-empty landing label. The API tag passed to
     * sendNotification depends on isEdit.
     */
    fun validateAndSend() {
        if (TextUtils.isEmpty(findViewById<EditText>(ViewIds.et_notification_title).text)
            || findViewById<EditText>(ViewIds.et_notification_title).text.toString().length <= 2
        ) {
            showMessage(getString(R.string.enter_title_min_3_char))
        } else if (appDownloadsSelected || batchesSelected || coursesSelected || isEdit) {
            if (!TextUtils.isEmpty(findViewById<TextView>(ViewIds.tvLanding).text)) {
                if (isEdit) {
                    sendNotification("API_CREATE_EDIT_NEW_NOTIFICATION")
                } else {
                    sendNotification("API_CREATE_NEW_NOTIFICATION")
                }
            } else {
                showMessage(getString(R.string.select_landing_screen))
            }
        }
    }

    /**
     * Reached only for remote-image notifications: the request goes through the presenter, and the
     * edit call also takes notificationId.
     */
    fun submitNotification() {
        if (isEdit) {
            presenter.editNotification(
                buildRequestJson(),
                notificationId!!
            )
        } else {
            presenter.createNotification(
                buildRequestJson()
            )
        }
    }

    /**
     * Returns the text after the last slash, so "/storage/pics/a.jpg" gives "a.jpg". A string with
     * no slash is returned whole because lastIndexOf gives -1, and a trailing slash gives an empty
     * string.
     */
    fun fileNameFromPath(attachment: String): String {
        return attachment.substring(attachment.lastIndexOf("/") + 1)
    }

    /**
     * Logs a submission event, then reads the current views and fields into the request body. The
     * title field is sent as notificationType and the message field as notificationText. Recipient
     * fields are added only for new notifications.
     */
    fun buildRequestJson(): String {

        val extrasPushNotificationSubmitted: HashMap<String, Any> = hashMapOf()
        extrasPushNotificationSubmitted.put("title", findViewById<EditText>(ViewIds.et_notification_text).text.toString())
        extrasPushNotificationSubmitted.put("type", findViewById<EditText>(ViewIds.et_notification_title).text.toString())
        extrasPushNotificationSubmitted.put("isEdit", isEdit)
        extrasPushNotificationSubmitted.put("sendSms", findViewById<CheckBox>(ViewIds.cb_send_sms_homework_old).isChecked)
        extrasPushNotificationSubmitted.put("isScheduled", findViewById<SwitchCompat>(ViewIds.sw_later_schedule).isChecked)
        Analytics.logEvent(this, "Notification submitted", extrasPushNotificationSubmitted)

        val json = JsonObject()
        json.addProperty(
            "notificationText",
            findViewById<EditText>(ViewIds.et_notification_text).text.toString()
        )
        json.addProperty("notificationType", findViewById<EditText>(ViewIds.et_notification_title).text.toString())

        if (!isEdit) {
            // joinToString uses ", " as its separator, so the chips "3 Batch(s)" and "2 Course(s)"
            // are sent as "3 Batch(s), 2 Course(s)".
            selectedRecipientNames?.let {
                json.addProperty(
                    "recipients",
                    it.joinToString()
                )
            }
            // courseRecipients is unwrapped with !!, relying on coursesSelected being set only
            // when that array had entries; onRecipientRemoved clears the flag together with the
            // array.
            if (coursesSelected) {
                val arrayCourseId = JsonArray()
                for (course in courseRecipients!!) {
                    arrayCourseId.add(course.value)
                }
                json.add("courseIdArr", arrayCourseId)
            }

            if (allCoursesSelected != -1) {
                json.addProperty("allCourses", allCoursesSelected)
            }

            if (batchesSelected) {
                val arrayBatchId = JsonArray()
                for (batch in batchRecipients!!) {
                    arrayBatchId.add(batch.value)
                }
                json.add("batchIdArr", arrayBatchId)
            }

            if (allBatchesSelected != -1) {
                json.addProperty("allBatches", allBatchesSelected)
            }

            if (appDownloadsSelected) {
                json.addProperty("appDownloads", appDownloadsRecipient?.value)
            }

            // Unselected ids are sent whenever the picker returned those arrays, even empty ones,
            // whatever the selected flags say.
            unselectedBatchRecipients?.let { batchList ->
                val arrayBatchId = JsonArray()
                for (batch in batchList) {
                    arrayBatchId.add(batch.value)
                }
                json.add("unselectedBatchIdArr", arrayBatchId)
            }

            unselectedCourseRecipients?.let { courseList ->
                val arrayCourseId = JsonArray()
                for (course in courseList) {
                    arrayCourseId.add(course.value)
                }
                json.add("unselectCourseIdArr", arrayCourseId)
            }
        }

        // Gson writes a null landingModel as the text null. validateAndSend still requires a
        // landing label before this point is reached.
        json.addProperty("deeplinkForEdit", Gson().toJson(landingModel))

        // With scheduling on, the calendar is formatted with the valmera_date_format resource;
        // with it off, scheduledAt is an empty string.
        if (findViewById<SwitchCompat>(ViewIds.sw_later_schedule).isChecked) {
            scheduleCalendar?.let {
                json.addProperty(
                    "scheduledAt", DateUtils2.formatDate(
                        it.time, getString(R.string.valmera_date_format)
                    )
                )
            }
        } else {
            json.addProperty("scheduledAt", "")
        }

        json.addProperty("sendSMS", if (findViewById<CheckBox>(ViewIds.cb_send_sms_homework_old).isChecked) 1 else 0)

        // A remote image sends its URL and its name. A local file sends only its name, while the
        // path itself goes to the upload service in sendNotification.
        if (attachmentIsUrl) {
            if (!TextUtils.isEmpty(attachmentUrl)) {
                json.addProperty("imageUrl", attachmentUrl)
            }
            if (!TextUtils.isEmpty(attachmentPath)) {
                json.addProperty("imageName", attachmentPath)
            }
        } else if (!TextUtils.isEmpty(attachmentPath)) {
            json.addProperty("imageName", fileNameFromPath(attachmentPath!!))
        }

        return Gson().toJson(json, JsonObject::class.java)
    }

    fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle(R.string.notification_text)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private var recipientsAdapter: RecipientsAdapter? = null

    /**
     * Creates the objects the rest of the screen depends on. The debounce keeps only the last text
     * after 500 ms without typing, so typing "Hello" quickly triggers one count request for
     * "Hello". Results are delivered on the main thread.
     */
    fun setupViews() {
        setupToolbar()
        recipientsAdapter = RecipientsAdapter(this, java.util.ArrayList(), true, this)
        findViewById<RecyclerView>(ViewIds.rv_recipients).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(ViewIds.rv_recipients).adapter = recipientsAdapter
        scheduleCalendar = Calendar.getInstance()
        findViewById<EditText>(ViewIds.et_notification_text).movementMethod = ScrollingMovementMethod()
        debounceSubject = PublishSubject.create()
        disposable = debounceSubject!!
            .debounce(500, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                presenter.fetchSmsCount(
                    it,
                    "TYPE_CUSTOM_NOTIFICATION"
                )
            }, {
                it.printStackTrace()
            })

        findViewById<TextView>(ViewIds.sms_unit_info_tv)?.setOnClickListener {
            infoDialog?.show(supportFragmentManager, null)
        }

        // Blank text resets the counter to 0 at once instead of asking for a count; any other text
        // goes through the debounce.
        textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrBlank()) {
                    findViewById<DonutProgress>(ViewIds.donut_progress).setProgress(0f)
                    findViewById<DonutProgress>(ViewIds.donut_progress).setText("0")
                } else debounceSubject?.onNext(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
    }

    /**
     * The second step after the date picker: it sets the hour and minute of the same calendar and
     * refreshes the schedule label. Seconds keep whatever the calendar already held.
     */
    fun showTimePicker() {
        val timePicker = TimePickerFragment()
        scheduleCalendar?.let {
            timePicker.setInitialTime(
                it.get(Calendar.HOUR_OF_DAY),
                it.get(Calendar.MINUTE), false
            )
        }
        timePicker.setTimeSetListener { hour, min ->
            scheduleCalendar?.set(Calendar.HOUR_OF_DAY, hour)
            scheduleCalendar?.set(Calendar.MINUTE, min)
            findViewById<TextView>(ViewIds.tv_data_time_schedule).text = DateUtils2.formatDate(
                scheduleCalendar?.time,
                resources.getString(R.string.date_format_hour_minute_month_name)
            )
        }
        timePicker.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    /**
     * The flag is cleared after finish, so a repeated call on the same instance falls back to
     * normal back behaviour.
     */
    override fun onBackPressed() {
        if (openedFromDeeplink) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
            finish()
            openedFromDeeplink = false
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Disposes the debounce subscription so no further count requests start after the screen is
     * destroyed.
     */
    override fun onDestroy() {
        disposable?.let {
            if (!it.isDisposed) it.dispose()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens the date picker seeded from the current schedule and limited to today onward. Choosing
     * a date writes the year, month and day into scheduleCalendar and opens the time picker. A
     * past time on today is caught later by sendNotification.
     */
    fun onSelectDateTimeClicked() {
        clearFocusAndHideKeyboard()
        val datePickerFragment = DatePickerFragment()
        scheduleCalendar?.let {
            datePickerFragment.setDate(
                it.get(Calendar.YEAR),
                it.get(Calendar.MONTH),
                it.get(Calendar.DAY_OF_MONTH)
            )
        }
        datePickerFragment.setMinDate(Calendar.getInstance().timeInMillis)
        datePickerFragment.setOnDateSetListener { year, month, day ->
            scheduleCalendar?.set(Calendar.YEAR, year)
            scheduleCalendar?.set(Calendar.MONTH, month)
            scheduleCalendar?.set(Calendar.DAY_OF_MONTH, day)
            showTimePicker()
        }
        datePickerFragment.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    override fun getBaseViewModel(): Any? {
        return null
    }

    /**
     * Opens an in-app web view through DeeplinkNavigator for the current user's type. The chosen
     * image comes back under request code 236 as imgUrl and imgTitle inside a "data" bundle.
     */
    fun openLibraryWebView(clickFromValue: String) {

        val extrasPushNotificationAddImageClick: HashMap<String, Any> = hashMapOf()
        extrasPushNotificationAddImageClick.put("isEdit", isEdit)
        extrasPushNotificationAddImageClick.put("clickFrom", clickFromValue)
        trackEvent("Notification add image")

        var deeplinkModel = DeeplinkModel()
        deeplinkModel.screen = "UTIL_WEBVIEW"
        deeplinkModel.paramOne = "http://library.example/?token={hash}"

        startActivityForResult(
            DeeplinkNavigator.createIntent(
                this@CreateNotificationsActivity,
                deeplinkModel,
                presenter.getCurrentUser().type
            ), 236
        )

        Analytics.logEvent(this@CreateNotificationsActivity, "Add image clicked", extrasPushNotificationAddImageClick)

    }

    /**
     * The picker opens only when storage and camera permissions are both granted already.
     * Otherwise both are requested with code 346, and nothing else happens here. The analytics
     * event records which case applied.
     */
    fun checkPermissionsAndOpenPicker(clickFromValue: String) {
        val extrasPushNotificationAddImageClick: HashMap<String, Any> = hashMapOf()
        extrasPushNotificationAddImageClick.put("isEdit", isEdit)
        extrasPushNotificationAddImageClick.put("clickFrom", clickFromValue)
        trackEvent("Notification add image")

        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)) {
            extrasPushNotificationAddImageClick.put("cameraPermission", true)
            openFilePicker()
        } else {
            extrasPushNotificationAddImageClick.put("cameraPermission", false)
            val perArray =
                presenter.getPermissionRequests(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            requestAppPermissions(346, *perArray)
        }
        Analytics.logEvent(this, "Add image clicked", extrasPushNotificationAddImageClick)
    }

    /**
     * Ids 0 and 1 match the two items built in setupListeners, and clickFrom says which
     * add-attachment view opened the sheet.
     */
    override fun onBottomSheetItemClicked(item: MyBottomSheetDTO, s: String?) {
        when (item.id) {
            0 -> {
                openLibraryWebView(clickFrom)
            }
            1 -> {
                checkPermissionsAndOpenPicker(clickFrom)
            }
        }
    }

    /**
     * A null response is ignored. The counter updates only while the message is not blank, so a
     * late reply does not overwrite the 0 the text watcher set after the text was cleared.
     */
    override fun onSmsCountFetched(response: SmsCountDetailModel?) {
        response ?: return
        if (!findViewById<EditText>(ViewIds.et_notification_text).text.isNullOrBlank()) {
            findViewById<DonutProgress>(ViewIds.donut_progress).setText(response.smsLength.toString())
            findViewById<DonutProgress>(ViewIds.donut_progress).setProgress(response.smsPercentage)
        }
        if (infoDialog == null && !response.infoMessageList.isNullOrEmpty())
            infoDialog = SmsInfoDialog.newInstance(response.infoMessageList)

    }

    /**
     * Works only for new notifications and finds the group from the chip label built in
     * onActivityResult, ignoring case. A label containing Course(s) clears all course state, one
     * containing Batch(s) clears all batch state, and any other label is treated as the app
     * downloads recipient. The shortened list then goes back to the adapter.
     */
    override fun onRecipientRemoved(position: Int) {
        selectedRecipientNames?.let { names ->
            if (names.size < 1) {
                return
            }
            if (!isEdit) {
                when {
                    names[position].contains("Course(s)", true) -> {
                        coursesSelected = false
                        allCoursesSelected = -1
                        courseRecipients?.clear()
                        names.removeAt(position)
                        recipientsAdapter?.setRecipients(names)
                    }
                    names[position].contains("Batch(s)", true) -> {
                        batchesSelected = false
                        allBatchesSelected = -1
                        batchRecipients?.clear()
                        names.removeAt(position)
                        recipientsAdapter?.setRecipients(names)
                    }
                    else -> {
                        appDownloadsSelected = false
                        appDownloadsRecipient = null
                        names.removeAt(position)
                        recipientsAdapter?.setRecipients(names)
                    }
                }
            }
        }
    }

    /**
     * Presenter callback after a create or edit succeeds. Leaving goes through onBackPressed, so a
     * deeplink launch ends on the login landing screen.
     */
    override fun onNotificationSaved() {
        onBackPressed()
    }
}
