/*
 * Shows one course's detail screen. On create it reads the course id from a deep link or from
 * launch extras, attaches the presenter and asks it for the course overview; the presenter's view
 * callbacks then supply overview data, tab settings, coupon, amount and order values. Tabs are
 * built when tab settings arrive: the overview is always first and the other tabs follow the
 * settings' order, reusing fragments the fragment manager already holds. A purchase runs from
 * onOrderIdReceived through showRecommendOrBuy to the recommendation screen, the state picker or
 * the payment screen, and results return through onActivityResult by request code. Checkout values
 * live in shared fields that several callbacks set and the payment calls read, and most user
 * actions also log analytics events.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batch.settings.BatchTabsOrderSettings
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.aboutus.CommonWebViewActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity
import co.valmera.app.ui.common.surveymonkey.SMSurveyActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import co.valmera.app.ui.common.videostore.editCourse.EditCourseActivity
import co.valmera.app.ui.tutor.batchdetails.announcements.view.AnnouncementPreviewActivity
import co.valmera.app.ui.tutor.batchdetails.homework.HomeworkFragment
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentFragment
import co.valmera.app.ui.tutor.batchdetails.students.BatchStudentFragment as StudentsFragment
import co.valmera.mark.R
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragment
import shared.app.core.ViewIds
import shared.app.core.utils.AnalyticsTracker as EventTracker
import shared.app.core.utils.AnalyticsTracker as BundleEventTracker
import shared.app.core.ui.base.BaseFragment
import core.app.main.ui.common.courses.batchdetail.OnlineBatchDetailPresenter
import core.app.main.ui.common.courses.batchdetail.OnlineBatchDetailView
import core.app.main.ui.common.courses.batchdetail.content.ContentFragment
import core.app.main.ui.common.courses.batchdetail.overview.OverviewFragment
import app.core.main.ui.common.store.overview.states.StatePickerAdapter
import core.app.main.ui.common.courses.batchdetail.overview.share.ShareCourseAdapter
import core.app.main.ui.common.courses.batchdetail.updates.UpdatesFragment
import core.app.main.ui.common.live.LiveVideosFragment as BundleRecommendView
import app.shared.core.ui.common.utils.ViewUtils
import app.shared.core.ui.common.utils.isValid
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog
import co.valmera.app.ui.shared.widgets.adapters.ProfilePagerAdapter
import core.app.main.ui.tutor.batch.announcements.list.AnnouncementsFragment
import app.ui.date.AppConstants
import app.ui.date.DateUtils2
import shared.app.core.utils.DeeplinkNavigator
import app.ui.date.ErrorLogger
import app.ui.date.ImageLoader
import app.ui.date.ShareUtils
import core.app.main.utils.events.BusEvent
import java.util.Locale
import javax.inject.Inject
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the presenter's view and as the listener for every tab fragment and the share adapter.
 * Callbacks from any tab therefore land here and are routed to the presenter, another fragment or
 * a new screen.
 */
class OnlineBatchDetailActivity : BaseActivity(), OnlineBatchDetailView,
    OverviewFragment.OverviewListener, ContentFragment.ContentListener,
    AnnouncementsFragment.AnnouncementListener, HomeworkFragment.HomeworkListener,
    StudentsFragment.StudentsListener, UpdatesFragment.UpdatesListener,
    ShareCourseAdapter.ShareLinkListener {

    /**
     * Used for the title and analytics. It is filled only from the PARAM_COURSE_NAME extra, so it
     * stays null after a deep link launch, and the title is then blank until setBatchName receives
     * a non-null name.
     */
    private var courseName: String? = null

    /**
     * Set in injectDependencies. Because it is lateinit, any use before that call in onCreate
     * throws.
     */
    @Inject
    lateinit var presenter: OnlineBatchDetailPresenter<OnlineBatchDetailView>

    /**
     * Stays -1 until onCreate reads it from the deep link path or the PARAM_COURSE_ID extra. Every
     * presenter call and outgoing intent uses this value.
     */
    private var courseId: Int = -1
    /**
     * True only when the screen is launched with PARAM_COURSE_PURCHASED, as onPurchaseSuccess
     * does. It is passed to the overview fragment and makes setupToolbarAndTabs show the purchase
     * success sheet.
     */
    private var isPurchased: Boolean = false
    /**
     * Launch flag. Together with the course metadata flag, it lets fetchOverviewSuccess open the
     * social share dialog right away.
     */
    private var showShare: Boolean = false


    /**
     * Mirrors the set-as-default checkbox in the state picker. It is sent to
     * presenter.onPaymentSuccess together with the chosen state.
     */
    private var setAsDefault = false

    // adapters and fragments
    private var overviewAdapter: ProfilePagerAdapter? = null
    /**
     * Tab fragments are kept so that presenter callbacks and broadcast receivers can reach a tab
     * directly. Each one stays null when its tab is not set up, and every use goes through a safe
     * call.
     */
    private var overviewFragment: OverviewFragment? = null
    private var contentFragment: ContentFragment? = null
    private var announcementFragment: AnnouncementsFragment? = null
    private var studentsFragment: BatchStudentFragment? = null
    private var updatesFragment: UpdatesFragment? = null
    private var liveFragment: BundleRecommendView? = null

    // tab setup
    private var batchTabsSettings: BatchTabsOrderSettings? = null

    // ui elements
    private var moreOptionsDialog: BottomSheetDialog? = null
    /**
     * Holds the permission and visibility flags for the more-options sheet and the info icon. It
     * is null until fetchOverviewSuccess runs.
     */
    private var metaData: GetOverviewModel.MetaData? = null
    /**
     * The full course overview. Sheets, share paths and analytics events all read from it, and
     * while it is unset they skip work or pass nulls.
     */
    private var overviewModel: GetOverviewModel.OverViewModel? = null
    /**
     * Built by setupStatePicker only when the course has a states list. While it is null,
     * showStateDialog does nothing.
     */
    private var statePickerDialog: BottomSheetDialog? = null

    /**
     * Replaced by a new dialog on every showShareDialog call.
     */
    private var shareDialog: BottomSheetDialog? = null
    /**
     * Assigned inside showShareDialog. Because it is lateinit, reading it before the first share
     * dialog throws.
     */
    private lateinit var shareCourseAdapter: ShareCourseAdapter

    // payment related fields
    private var couponApplied: Int = 0
    /**
     * These coupon, redemption and order values come from presenter callbacks before checkout.
     * They are forwarded to the recommendation and payment screens and cleared after an OK payment
     * result on request 6009.
     */
    private var redemptionId: String? = null
    private var couponCode: String? = null
    /**
     * Set by onOrderIdReceived. startCoursePurchaseFlow requires it to be non-null.
     */
    private var orderId: String? = null
    /**
     * Set through setHasRecommendedCourse. In showRecommendOrBuy it decides whether the
     * recommendation screen opens instead of the normal buy path.
     */
    private var hasRecommendedCourse: Boolean = false

    /**
     * Sticky flag. Once onTabContentClicked reports a removed coupon it stays true, and every
     * later event reports hasCoupon as YES.
     */
    private var isCouponUsed = false
    /**
     * Written only in onPageSelected: true while the selected page is a HomeworkFragment.
     */
    private var isHomeworkPage = false
    /**
     * Passed to a newly created ContentFragment. Nothing in this class assigns it after the -1
     * start value; openFolder's parameter of the same name is separate.
     */
    private var folderId: Int = -1

    /**
     * Starts as a default States instance and is replaced by the picker's click listener. Its name
     * and key go to checkout and to presenter.onPaymentSuccess.
     */
    private var selectedState: GetOverviewModel.States = GetOverviewModel.States()
    /**
     * Written by setupBuyButtonState and tested with ViewUtils.isTrue in fetchOverviewSuccess.
     */
    private var toShowShareObjects: Int? = -1
    /**
     * Stored by onRefreshEnabled. When isValid() holds, showRecommendOrBuy skips the state sheet,
     * and placeOrder forwards the value to onStateConfirmed.
     */
    private var paymentFlag: Int? = -1
    /**
     * Set through setAmount. Null means no amount yet: getPaymentAmount then reports 0 and the
     * analytics events log 0.0.
     */
    private var amount: Long? = null

    /**
     * Registered in onStart and removed in onStop, so content refresh broadcasts reach the content
     * tab only while the screen is visible.
     */
    private val contentRefreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // equals called on a nullable receiver returns false when the intent or its action is
            // null, so no refresh happens in that case.
            if (intent?.action.equals("INTENT_FILTER_REFRESH_CONTENT", false)) {
                contentFragment?.refresh()
            }
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy, so new announcements still reach the
     * announcements tab while the screen is stopped. If the extra is missing, null is passed to
     * addAnnouncement.
     */
    private val announcementReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val announcement: NoticeHistoryItem? = intent.getParcelableExtra("param_new_announcement")
            announcementFragment?.addAnnouncement(announcement)
        }
    }

    // keys of the survey response
    private val surveyStatusKey = "survey_status"
    private val htmlKey = "html"
    private val collectorClosedKey = "collector_closed"


    /**
     * Resolves the course id before anything else. Every early return calls finish and skips
     * presenter.init, the overview load and the receiver registration below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_batch_detail)

        // Must run before the when block, which already calls presenter.isStudent and isTutor.
        injectDependencies()

        when {
            // For a VIEW intent, the course id comes from the URI path instead of from extras.
            intent.action != null && intent.action == Intent.ACTION_VIEW -> {
                try {
                    // A user who is neither student nor tutor is sent to the login landing screen,
                    // and this screen closes.
                    if (!presenter.isStudent() && !presenter.isTutor()) {
                        startActivity(Intent(this, LoginLandingActivity::class.java))
                        finish()
                        return
                    } else {
                        val data: Uri? = intent.data
                        // A null URI, fewer than three path segments or a non-numeric id all fall
                        // into the catch below, which logs, shows an error and finishes. For
                        // example, path segments [a, b, 42, update] give courseId 42 and tab
                        // update.
                        val steps: MutableList<String> = data?.pathSegments!!
                        courseId = Integer.parseInt(steps[2])
                        // A fourth path segment is copied into PARAM_TAB, so setupTabs selects
                        // that tab the same way it does for a normal launch.
                        if (steps.size > 3) {
                            intent.putExtra("PARAM_TAB", steps[3])
                        }
                    }
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                    showError(R.string.error_loading)
                    finish()
                    return
                }
            }
            // A normal launch without a course id cannot load anything, so the screen shows an
            // error and closes.
            !intent.hasExtra("PARAM_COURSE_ID") -> {
                showError(R.string.error_loading_please_try_again)
                finish()
                return
            }
            else -> {
                // The remaining extras are optional. A missing name leaves courseName null, and
                // missing flags default to false.
                courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
                courseName = intent.getStringExtra("PARAM_COURSE_NAME")
                isPurchased = intent.getBooleanExtra("PARAM_COURSE_PURCHASED", false)
                showShare = intent.getBooleanExtra("PARAM_COURSE_SHOW_SHARE", false)
                if (presenter.isTutor()) {
                    AppConstants.trackEvent(this, "Course click tutor")
                } else {
                    AppConstants.trackEvent(this, "Course click student")
                }
            }
        }

        // Only the presenter is started here. Toolbar, tabs and sheets are built later, in the
        // view callbacks below.
        presenter.init(this, courseId.toString())
        presenter.loadCourseOverview(courseId)

        LocalBroadcastManager.getInstance(this).registerReceiver(
            announcementReceiver,
            IntentFilter("announcement_broadcast_event")
        )
        // A deep link model that comes with the launch is handed to DeeplinkNavigator once the
        // presenter and receiver are set up.
        val deeplinkModel = intent.getParcelableExtra<DeeplinkModel>("PARAM_DEEPLINK_MODEL")
        if (deeplinkModel != null) {
            DeeplinkNavigator.navigate(this, deeplinkModel, null)
        }
    }

    /**
     * Pairs with onCreate: it detaches this view from the presenter and drops the announcement
     * receiver.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.detachView()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(announcementReceiver)
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(contentRefreshReceiver, IntentFilter("INTENT_FILTER_REFRESH_CONTENT"))
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contentRefreshReceiver)
    }

    /**
     * Logs a back-press event with the price, coupon and final amount, then navigates. Any
     * exception during logging is swallowed, so navigation still happens.
     */
    override fun onBackPressed() {
        try {
            val eventMap = hashMapOf<String, Any>()
            eventMap["ACTION"] = "Course Overview Back Press"
            eventMap["courseId"] = courseId
            eventMap["courseName"] = courseName.toString()

            if (overviewModel?.overViewCourseModel?.metadata != null) {
                eventMap["coursePrice"] =
                    overviewModel?.overViewCourseModel?.metadata?.price.toString()
                eventMap["hasCoupon"] =
                    overviewModel?.overViewCourseModel?.metadata?.hasCoupon.toString()
            }
            // The amount is divided by 100 for the log; for example, 49900 logs as 499.0, and an
            // unset amount logs 0.0.
            eventMap["finalAmount"] = ((amount?.toFloat() ?: 0f) / 100f).toString()
            EventTracker.logEvent(this, eventMap)
        } catch (ex: Exception) {

        }
        // When this is the only activity in its task, for example after a deep link opened it
        // directly, back opens the login landing screen instead of just closing.
        if (isTaskRoot) {
            val loginIntent = Intent(this, LoginLandingActivity::class.java)
            startActivity(loginIntent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The home arrow reuses onBackPressed, so the same event and task-root handling apply.
     * option_1 only logs an event and consumes the click.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else if (item.itemId == R.id.option_1) {
            AppConstants.trackEvent(this, "Online batch settings click")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Dispatches by the request codes this class starts: 765 announcement preview, 12323
     * permissions, 6008 content, 1875 edit, 6009 payment and 3842 recommendation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result 767 replaces the edited announcement in the tab, and 768 removes it. Any other
        // result is ignored.
        if (requestCode == 765) {
            when (resultCode) {
                767 -> {
                    val item = data!!.getParcelableExtra<NoticeHistoryItem>("param_notice_item")
                    announcementFragment?.updateAnnouncement(item)
                }
                768 -> {
                    val item = data!!.getParcelableExtra<NoticeHistoryItem>("param_notice_item")
                    announcementFragment?.deleteAnnouncement(item)
                }
            }
        } else if (requestCode == 12323) {
            // The list is checked before it is read a second time. An empty or missing list sends
            // nothing to the presenter.
            if (resultCode == RESULT_OK && data != null) {
                val list = data.getParcelableArrayListExtra<Parcelable>("PARAM_PERMISSIONS_LIST")
                if (!list.isNullOrEmpty()) {
                    presenter
                        .updatePermissions(
                            courseId,
                            data.getParcelableArrayListExtra("PARAM_PERMISSIONS_LIST")!!
                        )
                }
            }
        } else if (requestCode == 69) {
            // Result 70 marks this screen OK for its caller, opens the login landing screen and
            // closes this one.
            if (resultCode == 70) {
                setResult(RESULT_OK)
                startActivity(LoginLandingActivity.createIntent(this))
                finish()
            }
        } else if (requestCode == 6008 && resultCode == RESULT_OK) {
            onPurchaseSuccess()
        } else if (requestCode == 6008) {
            contentFragment?.reloadContent()
        } else if (requestCode == 1875 && resultCode == RESULT_OK) {
            // An OK from EditCourseActivity relaunches this screen, so the course loads fresh.
            reopenAfterEdit()
        } else if (requestCode == 6009 && resultCode == RESULT_OK) {
            // Missing extras become empty strings or 0, so the presenter always gets non-null ids
            // and amount. State, default flag and coupon data come from fields collected earlier.
            presenter.onPaymentSuccess(
                data?.getStringExtra("PARAM_ID") ?: "",
                data?.getStringExtra("PARAM_RAZORPAY_ID") ?: "",
                data?.getLongExtra("PARAM_AMOUNT", 0L) ?: 0L,
                setAsDefault, selectedState.name, selectedState.key, couponApplied,
                redemptionId, couponCode
            )
            // Checkout state is cleared, so a later purchase attempt does not reuse the old order,
            // coupon, redemption or recommendation flag.
            orderId = null
            couponApplied = 0
            redemptionId = null
            couponCode = null
            hasRecommendedCourse = false
        } else if (requestCode == 3842 && resultCode == RESULT_OK) {
            // An OK from the recommendation screen is treated as a completed purchase too.
            onPurchaseSuccess()
        }
    }

    // start payment flow
    override fun onOrderIdReceived(orderId: String?) {
        // The order id is stored before showRecommendOrBuy runs, because both the recommendation
        // intent and startCoursePurchaseFlow read this field.
        this.orderId = orderId
        showRecommendOrBuy()
    }

    /**
     * This is true when the presenter reported a recommended bundle for the course; the flag is
     * set in setHasRecommendedCourse.
     */
    override fun isRecommendedCourse(): Boolean {
        return hasRecommendedCourse
    }

    /**
     * Builds one analytics bundle per call. Nothing is logged until the overview details are
     * loaded, and exceptions are swallowed so tracking cannot interrupt the caller.
     */
    override fun onTabContentClicked(eventName: String, isCouponRemoved: Boolean) {
        // This only ever sets the flag; it is never cleared here.
        if (isCouponRemoved) isCouponUsed = true
        try {
            Bundle().also { bundle ->
                val course = overviewModel?.overViewCourseModel?.details
                if (course != null) {
                    bundle.putInt("courseId", courseId)
                    bundle.putString("courseName", course.name ?: "N/A")

                    // The price is added only when the price details carry one.
                    overviewModel?.overViewCourseModel?.priceDetails?.coursePrice?.let {
                        bundle.putFloat(
                            "coursePrice",
                            it.toFloat()
                        )
                    }

                    //event param for whether coupon is used or not
                    if (isCouponUsed)
                        bundle.putInt("hasCoupon", AppConstants.ChatOption.YES.value)
                    else
                        bundle.putInt("hasCoupon", AppConstants.ChatOption.NO.value)


                    // Course status is attached only for students and only for these event names.
                    // For example, course_purchased from onPurchaseSuccess is logged without it.
                    val eventNameArray =
                        arrayOf(
                            "viewed_course_content",
                            "viewed_course_repeatedly",
                            "viewed_course_free_video",
                            "viewed_course_content",
                            "viewed_one_course",
                            "liked_course"
                        )

                    if (presenter.isStudent()) {
                        //event param for the course status
                        if (eventNameArray.contains(eventName))
                            bundle.putString("courseStatus", getCourseStatus())
                    }
                    BundleEventTracker.logEvent(this, eventName, bundle)
                }
            }
        } catch (e: Exception) {
        }
    }

    // setup share dialog
    fun showShareSheet() {
        // Simpler share sheet, used when the course does not enable social share objects. It
        // offers a share through the overview fragment and a copy-link action.
        val bottomSheet = BottomSheetDialog(this)
        val view =
            layoutInflater.inflate(R.layout.layout_bottom_sheet_share_course, null)
        val tvCourseName = view.findViewById<TextView>(R.id.tv_course_name)
        val ivCourseImage = view.findViewById<ImageView>(R.id.ic_course_image)
        val tvShareWhatsapp = view.findViewById<TextView>(R.id.tv_share_whatsapp)
        val tvCopyLink = view.findViewById<TextView>(R.id.tv_copy_link)
        val llShareWhatsapp = view.findViewById<LinearLayout>(R.id.ll_share_whatsapp)
        val llCopyLink = view.findViewById<LinearLayout>(R.id.ll_copy_link)
        tvShareWhatsapp.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_whatsapp_outline,
            0,
            0,
            0
        )
        tvCopyLink.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_copy_link, 0, 0, 0)
        // Name and thumbnail come from the overview model and are null if it has not loaded yet.
        // The placeholder drawable is passed alongside the thumbnail.
        tvCourseName.text =
            overviewModel?.overViewCourseModel?.details?.name
        ImageLoader.loadImage(
            ivCourseImage,
            overviewModel?.overViewCourseModel?.details?.thumbnail,
            R.drawable.course_placeholder
        )
        llShareWhatsapp.setOnClickListener {
            overviewFragment?.shareCourse(overviewModel?.overViewCourseModel?.details?.name)
            bottomSheet.dismiss()
        }
        // Copy link logs its own event before delegating, so the tap is tracked even when the
        // overview fragment is null.
        llCopyLink.setOnClickListener {
            val eventMap = hashMapOf<String, Any>()
            eventMap["ACTION"] = "Share button copy link click"
            eventMap["courseId"] = courseId
            eventMap["courseName"] = courseName.toString()
            EventTracker.logEvent(this, eventMap)
            overviewFragment?.copyLink()
            bottomSheet.dismiss()
        }
        bottomSheet.setContentView(view)
        // Once the sheet shows, state 3 is applied to the behavior of its design_bottom_sheet
        // container. If that view is not found, nothing changes.
        bottomSheet.setOnShowListener {
            val sheetView = bottomSheet.findViewById<View>(R.id.design_bottom_sheet)
            val behavior = if (sheetView == null) null else BottomSheetBehavior.from<View>(sheetView)
            behavior?.setState(3)
        }
        bottomSheet.show()
    }

    /**
     * Both models are stored first, because setupMoreOptionsSheet and setupStatePicker read them
     * from the fields.
     */
    override fun fetchOverviewSuccess(
        metaData: GetOverviewModel.MetaData,
        overviewModel: GetOverviewModel.OverViewModel
    ) {

        this.metaData = metaData
        this.overviewModel = overviewModel
        setupMoreOptionsSheet()
        setupStatePicker()
        // The info icon, whose click opens the more-options sheet, is shown only when the metadata
        // enables more options.
        if (ViewUtils.isTrue(this.metaData?.isMoreOptionEnabled)) {
            findViewById<ImageView>(ViewIds.iv_info).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(ViewIds.iv_info).visibility = View.GONE
        }


        // The share dialog opens automatically only when three things hold: the activity-side flag
        // (toShowShareObjects or the showShare extra) is set, the course's own toShowShareObjects
        // flag is set, and social links exist.
        if (ViewUtils.isTrue(toShowShareObjects) || showShare) {
            if (ViewUtils.isTrue(overviewModel.overViewCourseModel?.metadata?.toShowShareObjects)) {
                overviewModel.overViewCourseModel?.socialLinks?.let {
                    showShareDialog(it)
                }
            }
        }
    }

    /**
     * Records the buy button flag and asks the overview tab to reload its data.
     */
    override fun setupBuyButtonState(toShowShareObjects: Int?) {
        this.toShowShareObjects = toShowShareObjects
        overviewFragment?.reloadOverviewData()
    }

    override fun setAmount(amount: Long) {
        this.amount = amount
    }

    override fun setHasRecommendedCourse(recommend: Boolean) {
        this.hasRecommendedCourse = recommend
    }

    override fun getAmount(): Long? {
        return this.amount
    }

    /**
     * Non-null variant of getAmount: an unset amount reports 0.
     */
    override fun getPaymentAmount(): Long = amount ?: 0L

    /**
     * Relaunches this screen with the purchased flag, so the new instance shows the purchase
     * success sheet once its tabs are built. The purchase event is logged before finish, using the
     * current coupon flag.
     */
    override fun onPurchaseSuccess() {
        startActivity(
            Intent(this, OnlineBatchDetailActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_COURSE_PURCHASED", true)
        )
        onTabContentClicked("course_purchased", isCouponUsed)
        finish()
    }

    /**
     * Relaunches without the purchased flag, so the new instance opens as not purchased and shows
     * no success sheet.
     */
    override fun restartActivity() {
        startActivity(
            Intent(this, OnlineBatchDetailActivity::class.java)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_COURSE_ID", courseId)
        )
        finish()
    }

    /**
     * Skips the refresh while the overview tab is already loading, so loads do not overlap.
     */
    override fun reloadOverview() {
        val fragment = overviewFragment
        if (fragment != null && !fragment.isLoading()) {
            fragment.refresh()
        }
    }

    /**
     * Looks up the content tab by its title. Position 0 is always the overview tab, and any value
     * outside the pager range is ignored, so nothing moves when there is no content tab.
     */
    override fun showContentTab() {
        overviewAdapter?.let {
            val position = it.getPositionByTitle(getString(R.string.view_pager_batch_details_content))
            if (position > 0 && position < it.count) {
                findViewById<ViewPager>(ViewIds.view_pager).currentItem = position
            }
        }
    }

    /**
     * Same presenter call as the state picker's confirm button, except that this one also passes
     * paymentFlag.
     */
    override fun placeOrder() {
        presenter.onStateConfirmed(
            courseId,
            redemptionId,
            amount,
            couponCode,
            couponApplied,
            orderId,
            paymentFlag
        )
    }

    /**
     * Only stores the coupon here. It is read later when the order is confirmed and when the
     * payment or recommendation screen opens.
     */
    override fun onCouponApplied(couponApplied: Int, couponCode: String?) {
        this.couponApplied = couponApplied
        this.couponCode = couponCode
    }

    /**
     * A hash that is empty after trimming spaces and control characters is ignored. The survey
     * also needs API 21 or higher and the presenter's approval.
     */
    override fun onSurveyHashReceived(hash: String) {
        if (hash.trim { it <= ' ' }.isNotEmpty() && Build.VERSION.SDK_INT >= 21
            && presenter.shouldShowSurvey(hash)
        ) {
            showSurveyIfNeeded(hash)
        }
    }

    /**
     * The layout is enabled only while loading; hideRefreshLoader disables it again.
     */
    override fun showRefreshLoader() {
        findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout).setEnabled(true)
        findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout).setRefreshing(true)
    }

    override fun hideRefreshLoader() {
        // After a one-second delay, disables pull-to-refresh and stops the spinner if it is still
        // running. The no-argument Handler posts to the current thread's looper, so this must be
        // called from a thread that has one.
        Handler().postDelayed({
            findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout).setEnabled(false)
            if (findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout).isRefreshing) {
                findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh_layout).setRefreshing(false)
            }
        }, 1000L)
    }

    /**
     * Confirmation for publishing. A positive tap sends status 1 for this course, and cancelling
     * does nothing.
     */
    override fun showPublishDialog() {
        val title = getString(R.string.publish_confirmation)
        val message =
            String.format(getString(R.string.you_are_about_to_publish), courseName)
        val positiveBtnText = getString(R.string.publish_caps)

        ConfirmDialog(
            this,
            2,
            R.drawable.ic_publish_dialog,
            title,
            message,
            positiveBtnText,
            object : ConfirmDialog.ConfirmationDialogListener {
                override fun onPositiveClick(type: Int) {
                    presenter.updatePublishStatus(courseId, 1)
                }

                override fun onNegativeClick(type: Int) {
                    // no action
                }
            }
        ).show()
    }

    /**
     * Opens a content item with request 6008. Its result either completes the purchase or reloads
     * the content tab.
     */
    override fun showStudentContent(
        batchId: Int,
        contentItem: ContentBaseModel?,
        amount: Long,
        title: String
    ) {
        startActivityForResult(
            Intent(this, ContentActivity::class.java).apply {
                putExtra("PARAM_IS_DETAIL_VIEW", true)
                putExtra("PARAM_AMOUNT", amount)
                putExtra("PARAM_TITLE", title)
                putExtra("PARAM_CONTENT_MODEL", contentItem)
                putExtra("PARAM_COURSE_ID", batchId)
            }, 6008
        )
    }

    /**
     * Uses the same request code 6008, so a folder's result is handled exactly like
     * showStudentContent's.
     */
    override fun openFolder(folderId: Int, amount: Long, batchId: Int, title: String) {
        startActivityForResult(
            Intent(this, ContentActivity::class.java).apply {
                putExtra("PARAM_FOLDER_ID", folderId)
                putExtra("PARAM_AMOUNT", amount)
                putExtra("PARAM_TITLE", title)
                putExtra("PARAM_COURSE_ID", batchId)
            }, 6008
        )
    }

    /**
     * Prompts the user to choose a state before buying. It does nothing when the course has no
     * states, which is also when setupStatePicker builds no picker.
     */
    fun showSelectStateSheet() {
        if (overviewModel?.overViewCourseModel?.states == null) return
        val view =
            layoutInflater.inflate(R.layout.layout_bottom_sheet_no_state_selected, null)
        val bottomSheet = BottomSheetDialog(this)
        val tvSelectState = view.findViewById<TextView>(R.id.tv_select_state)
        tvSelectState.setOnClickListener {
            bottomSheet.dismiss()
            showStateDialog()
        }
        bottomSheet.setContentView(view)
        bottomSheet.show()
    }

    // share link click from recycler view
    override fun onEventClick(link: GetOverviewModel.Links) {
        // Every recognized type first logs through shareToSocial, then shares the URL and text to
        // that type's app package. The more-apps type logs a localized label and opens a chooser
        // with the text only. Any other type does nothing.
        val type = link.type
        if (type == AppConstants.ShareAppType.WHATSAPP.name) {
            shareToSocial(link.appName)
            ShareUtils.getInstance().shareToApp(this, "com.whatsapp", link.shareUrl, link.shareText)
        } else if (type == AppConstants.ShareAppType.FACEBOOK.name) {
            shareToSocial(link.appName)
            ShareUtils.getInstance().shareToApp(this, "com.facebook.katana", link.shareUrl, link.shareText)
        } else if (type == AppConstants.ShareAppType.TELEGRAM.name) {
            shareToSocial(link.appName)
            ShareUtils.getInstance().shareToApp(this, "org.telegram.messenger", link.shareUrl, link.shareText)
        } else if (type == AppConstants.ShareAppType.LINKEDIN.name) {
            shareToSocial(link.appName)
            ShareUtils.getInstance().shareToApp(this, "com.linkedin", link.shareUrl, link.shareText)
        } else if (type == AppConstants.ShareAppType.TWITTER.name) {
            shareToSocial(link.appName)
            ShareUtils.getInstance().shareToApp(this, "com.twitter.android", link.shareUrl, link.shareText)
        } else if (type == AppConstants.ShareAppType.MOREAPPS.name) {
            shareToSocial(getString(R.string.more_apps))
            ShareUtils.getInstance().shareWithChooser(this, link.shareText)
        }
    }

    /**
     * Settings that list tabs are kept, and their tabs are sorted in place by ascending order; for
     * example, orders 3, 1, 2 become 1, 2, 3. Settings with no tabs leave the field as it was.
     * Tabs are built in either case.
     */
    override fun setupTabsFromSettings(batchTabsSettings: BatchTabsOrderSettings) {
        try {
            /*
            Check if Tab Settings has Tabs
            If not, move ahead with the default order
             */
            if (batchTabsSettings.getData().getTabs().size > 0) {
                this.batchTabsSettings = batchTabsSettings
                batchTabsSettings.getData().getTabs()
                    .sortWith(Comparator { o1, o2 -> o1.order!! - o2.order!! })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setupToolbarAndTabs()
    }

    /**
     * Same handling as setupTabsFromSettings. Every call to either method rebuilds the adapter and
     * tabs.
     */
    override fun onTabsLoaded(batchTabsSettings: BatchTabsOrderSettings) {
        try {
            /*
            Check if Tab Settings has Tabs
            If not, move ahead with the default order
             */
            if (batchTabsSettings.getData().getTabs().size > 0) {
                this.batchTabsSettings = batchTabsSettings
                batchTabsSettings.getData().getTabs()
                    .sortWith(Comparator { o1, o2 -> o1.order!! - o2.order!! })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setupToolbarAndTabs()
    }

    /**
     * The presenter's flag is kept as paymentFlag, which showRecommendOrBuy and placeOrder read.
     */
    override fun onRefreshEnabled(flag: Int?) {
        this.paymentFlag = flag
    }

    override fun refreshOverviewFragment() {
        overviewFragment?.reloadOverviewData()
    }

    override fun setRedemptionId(redemptionId: String?) {
        this.redemptionId = redemptionId
    }

    /**
     * A null name keeps the current title, for example the course name set from the launch extras.
     */
    override fun setBatchName(batchName: String?) {
        if (batchName != null) {
            supportActionBar?.setTitle(batchName)
        }
    }


    /**
     * Applies state 3 to the sheet each time the picker shows. Nothing happens when
     * setupStatePicker has built no dialog.
     */
    override fun showStateDialog() {
        statePickerDialog?.setOnShowListener {
            val d = it as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val behavior = if (bottomSheet == null) null else BottomSheetBehavior.from<View>(bottomSheet)
            behavior?.setState(3)
        }
        statePickerDialog?.show()
    }

    // share dialog using social links
    fun showShareDialog(socialLinks: GetOverviewModel.SocialLinks?) {
        // Null links open nothing. Otherwise every call creates a new dialog and a new adapter,
        // and copy link copies copyUrl to the clipboard and shows a toast.
        if (socialLinks == null) return
        shareDialog = BottomSheetDialog(this)
        val view =
            layoutInflater.inflate(R.layout.layout_bottom_sheet_share_course_new, null)
        val tvCopyLink = view.findViewById<TextView>(R.id.tv_copy_link)
        val tvShareUrl = view.findViewById<TextView>(R.id.tv_share_url_text)
        val ivClose = view.findViewById<ImageView>(R.id.iv_close_share)
        tvShareUrl.text = socialLinks.copyUrl
        tvCopyLink.setOnClickListener {
            ErrorLogger.copyToClipboard(this, socialLinks.copyUrl)
            showToast(getString(R.string.copied_to_clipboard))
        }
        val rvShareIcons = view.findViewById<RecyclerView>(R.id.rv_share_icons)
        val gridLayoutManager = FlexboxLayoutManager(this)
        gridLayoutManager.setJustifyContent(4)
        gridLayoutManager.setFlexDirection(0)
        gridLayoutManager.setAlignItems(0)
        gridLayoutManager.setFlexWrap(1)
        rvShareIcons.layoutManager = gridLayoutManager
        shareCourseAdapter = ShareCourseAdapter(this)
        rvShareIcons.adapter = shareCourseAdapter
        // Links are passed only when present; a null list leaves the new adapter without links.
        socialLinks.links?.let { shareCourseAdapter.setLinks(it, socialLinks.moreAppsText) }

        ivClose.setOnClickListener {
            shareDialog?.dismiss()
        }
        shareDialog?.setContentView(view)
        shareDialog?.show()
    }

    // more options setup
    fun setupMoreOptionsSheet() {
        // Rebuilt on every overview load. Labels and the edit, terms and cancel listeners are set
        // now. Visibility, the publish and featured labels and the remaining listeners are set in
        // the show listener, from the metaData held at show time.
        moreOptionsDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottomsheet_chats_new, null)
        val tvEdit = view.findViewById<TextView>(R.id.tv_option_1)
        val tvEditPermission = view.findViewById<TextView>(R.id.tv_option_2)
        val tvPublish = view.findViewById<TextView>(R.id.tv_option_3)
        val tvRemove = view.findViewById<TextView>(R.id.tv_option_4)
        val tvFeatured = view.findViewById<TextView>(R.id.tv_option_5)
        val tvTnc = view.findViewById<TextView>(R.id.tv_option_6)
        val tvSinglePayment = view.findViewById<TextView>(R.id.tv_option_7)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)

        tvEdit.text = getText(R.string.label_course_edit)
        tvEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_course, 0, 0, 0)
        // Dismisses the sheet before opening the edit screen. The screen's OK result on request
        // 1875 relaunches this activity.
        tvEdit.setOnClickListener {
            val eventMap = hashMapOf<String, Any>()
            eventMap["ACTION"] = "Edit course details click"
            eventMap["courseId"] = courseId
            eventMap["courseName"] = courseName.toString()
            EventTracker.logEvent(this, eventMap)
            moreOptionsDialog?.dismiss()
            openEditCourse()
        }

        // Edit permissions is wired only when the creator's shared permissions exist. A tap opens
        // the permissions screen only for a non-empty list and a known course name, and the result
        // returns through request 12323.
        overviewModel?.overViewCourseModel?.createdBy?.sharedPermissions?.let { sharedPerm ->
            tvEditPermission.text = getText(R.string.edit_permissions)
            tvEditPermission.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_permission, 0, 0, 0)
            tvEditPermission.setOnClickListener {
                moreOptionsDialog?.dismiss()
                if (sharedPerm.isNotEmpty()) {
                    val name = overviewModel?.overViewCourseModel?.details?.name
                    val permissionsIntent = if (name != null) {
                        CourseResellPermissionsActivity.createIntent(
                            this,
                            courseId,
                            name,
                            "",
                            sharedPerm,
                            1
                        )
                    } else {
                        null
                    }
                    permissionsIntent?.let { startActivityForResult(it, 12323) }
                }
            }
        }

        tvPublish.text = getText(R.string.publish_course)
        tvPublish.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unpublish_course, 0, 0, 0)


        tvRemove.text = getText(R.string.label_course_remove)
        tvRemove.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new2, 0, 0, 0)


        tvTnc.text = getText(R.string.label_course_tnc)
        tvTnc.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info_secondary_new, 0, 0, 0)
        // The terms page opens only when a terms URL is present.
        tvTnc.setOnClickListener {
            moreOptionsDialog?.dismiss()
            if (DateUtils2.isTextNotEmpty(metaData?.tncUrl)) {
                startActivity(CommonWebViewActivity.createIntent(this, metaData?.tncUrl))
            }
        }

        tvFeatured.text = getText(R.string.label_course_mark_featured)
        tvFeatured.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unfeatured_course, 0, 0, 0)
        // Only dismisses for now; the show listener replaces this listener with the one that
        // updates the featured status.
        tvFeatured.setOnClickListener {
            moreOptionsDialog?.dismiss()
        }

        tvSinglePayment.text = tvSinglePayment.context.getString(R.string.share_single_payment_link)
        tvSinglePayment.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_share_new_gray,
            0,
            0,
            0
        )

        tvCancel.setOnClickListener {
            moreOptionsDialog?.dismiss()
        }
        // Without metaData, the sheet shows as built, with no visibility, label or listener
        // updates.
        moreOptionsDialog?.setOnShowListener {
            val data = metaData ?: return@setOnShowListener

            // Each option is visible only when its permission flag equals exactly 1.
            if (data.canPublishCourse == 1) tvPublish.visibility = View.VISIBLE
            else tvPublish.visibility = View.GONE

            if (data.canEditCourse == 1) tvEdit.visibility = View.VISIBLE
            else tvEdit.visibility = View.GONE


            if (data.canDeleteCourse == 1) tvRemove.visibility = View.VISIBLE
            else tvRemove.visibility = View.GONE


            if (data.canMarkAsFeatured == 1) tvFeatured.visibility = View.VISIBLE
            else tvFeatured.visibility = View.GONE

            if (data.canEditPermissions == 1) tvEditPermission.visibility =
                View.VISIBLE
            else tvEditPermission.visibility = View.GONE


            if (!TextUtils.isEmpty(data.singlePaymentLink)) tvSinglePayment.visibility =
                View.VISIBLE
            else tvSinglePayment.visibility = View.GONE

            if (!TextUtils.isEmpty(data.tncUrl)) tvTnc.visibility = View.VISIBLE
            else tvTnc.visibility = View.GONE


            // Label and icon follow the current status: a published course offers unpublish, and
            // any other value offers publish.
            if (data.isPublished == 1) {
                tvPublish.text =
                    getText(R.string.label_course_unpublish).toString()
                tvPublish.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_unpublish_course,
                    0,
                    0,
                    0
                )
            } else {
                tvPublish.text = getText(R.string.publish_course).toString()
                tvPublish.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_publish_course,
                    0,
                    0,
                    0
                )
            }

            // Both branches log first. A positive tap on the unpublish confirmation sends status
            // 0, and one on the publish confirmation sends 1.
            tvPublish.setOnClickListener {

                moreOptionsDialog?.dismiss()
                if (data.isPublished == 1) {
                    val eventMap = hashMapOf<String, Any>()
                    eventMap["ACTION"] = "Unpublish course"
                    eventMap["courseId"] = courseId
                    eventMap["courseName"] = courseName.toString()
                    EventTracker.logEvent(this, eventMap)
                    val title = tvPublish.context.getString(R.string.unpublish_confirmation)
                    val message =
                        String.format(
                            getString(R.string.you_are_about_to_unpublish),
                            overviewModel?.overViewCourseModel?.details?.name
                        )
                    val positiveBtnText = tvPublish.context.getString(R.string.unpublish_caps)
                    ConfirmDialog(
                        this,
                        2,
                        R.drawable.ic_unpublish_dialog,
                        title,
                        message,
                        positiveBtnText,
                        object : ConfirmDialog.ConfirmationDialogListener {
                            override fun onPositiveClick(type: Int) {
                                presenter.updatePublishStatus(courseId, 0)
                            }

                            override fun onNegativeClick(type: Int) {
                                // no action
                            }
                        }
                    ).show()
                } else {
                    val eventMap = hashMapOf<String, Any>()
                    eventMap["ACTION"] = "Publish course"
                    eventMap["courseId"] = courseId
                    eventMap["courseName"] = courseName.toString()
                    EventTracker.logEvent(this, eventMap)
                    val title = tvPublish.context.getString(R.string.publish_confirmation)
                    val message =
                        String.format(
                            getString(R.string.you_are_about_to_publish),
                            overviewModel?.overViewCourseModel?.details?.name
                        )
                    val positiveBtnText = tvPublish.context.getString(R.string.publish_caps)
                    ConfirmDialog(
                        this,
                        2,
                        R.drawable.ic_publish_dialog,
                        title,
                        message,
                        positiveBtnText,
                        object : ConfirmDialog.ConfirmationDialogListener {
                            override fun onPositiveClick(type: Int) {
                                presenter.updatePublishStatus(courseId, 1)
                            }

                            override fun onNegativeClick(type: Int) {
                                // no action
                            }
                        }
                    ).show()
                }
            }

            if (data.isFeatured == 1) {
                tvFeatured.text = getText(R.string.label_course_unmark_featured).toString()
                tvFeatured.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_unfeatured_course,
                    0,
                    0,
                    0
                )
            } else {
                tvFeatured.text = getText(R.string.label_course_mark_featured).toString()
                tvFeatured.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_featured_course,
                    0,
                    0,
                    0
                )
            }
            tvFeatured.setOnClickListener {
                // The event name depends on the label set when the sheet was shown.
                if (tvFeatured.text == getText(R.string.label_course_unmark_featured).toString()) {
                    val eventMap = hashMapOf<String, Any>()
                    eventMap["ACTION"] = "Unmark as featured"
                    eventMap["courseId"] = courseId
                    eventMap["courseName"] = courseName.toString()
                    EventTracker.logEvent(this, eventMap)
                } else {
                    val eventMap = hashMapOf<String, Any>()
                    eventMap["ACTION"] = "Mark as featured"
                    eventMap["courseId"] = courseId
                    eventMap["courseName"] = courseName.toString()
                    EventTracker.logEvent(this, eventMap)
                }
                moreOptionsDialog?.dismiss()
                // Sends the flipped value: isFeatured 1 becomes 0, and 0 becomes 1.
                presenter.updateFeatured(
                    courseId,
                    1 - data.isFeatured
                )
            }

            // The remove event is logged at once, even if the user then cancels. Only a positive
            // tap calls removeCourse.
            tvRemove.setOnClickListener {

                val eventMap = hashMapOf<String, Any>()
                eventMap["ACTION"] = "Remove course"
                eventMap["courseId"] = courseId
                eventMap["courseName"] = courseName.toString()
                EventTracker.logEvent(this, eventMap)

                moreOptionsDialog?.dismiss()
                val title = tvRemove.context.getString(R.string.remove_confirmation)
                val message =
                    String.format(
                        getString(R.string.you_are_about_to_remove),
                        overviewModel?.overViewCourseModel?.details?.name
                    )
                val positiveBtnText = tvRemove.context.getString(R.string.remove_caps)
                ConfirmDialog(
                    this,
                    2,
                    R.drawable.ic_delete_dialog,
                    title,
                    message,
                    positiveBtnText,
                    object : ConfirmDialog.ConfirmationDialogListener {
                        override fun onPositiveClick(type: Int) {
                            presenter.removeCourse(courseId)
                        }

                        override fun onNegativeClick(type: Int) {
                            // no action
                        }
                    }
                ).show()
            }
            tvSinglePayment.text =
                tvSinglePayment.context.getString(R.string.share_single_payment_link)

            // When a link is present, the social dialog opens if the course enables share objects;
            // otherwise the raw link is shared. A null link means the tap only logs.
            tvSinglePayment.setOnClickListener {
                val eventMap = hashMapOf<String, Any>()
                eventMap["ACTION"] = "Single payment share click"
                eventMap["courseId"] = courseId
                eventMap["courseName"] = courseName.toString()
                EventTracker.logEvent(this, eventMap)
                val singlePaymentLink = data.singlePaymentLink
                if (singlePaymentLink != null) {
                    if (ViewUtils.isTrue(overviewModel?.overViewCourseModel?.metadata?.toShowShareObjects)) {
                        overviewModel?.overViewCourseModel?.socialLinks?.let {
                            showShareDialog(it)
                        }
                    } else {
                        ShareUtils.getInstance().shareLink(this, singlePaymentLink, null)
                    }
                }
            }
        }
        // Content is set once. The show listener above runs again every time the sheet is shown.
        moreOptionsDialog?.setContentView(view)
    }

    fun setupStatePicker() {
        // Returns before creating a dialog when the course has no states, which leaves any earlier
        // statePickerDialog in place.
        val statesList = overviewModel?.overViewCourseModel?.states ?: return
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
        statePickerDialog = BottomSheetDialog(this)
        val rvStates = view.findViewById<RecyclerView>(R.id.rv_country)
        val closeIv = view.findViewById<ImageView>(R.id.iv_close)
        val bottomButton = view.findViewById<Button>(R.id.btn_bottom)
        val cb = view.findViewById<CheckBox>(R.id.cb_set_def)
        // The adapter gets the list twice and the current selection. Each click replaces
        // selectedState and passes it to the overview tab.
        val adapter = StatePickerAdapter(statesList, statesList, selectedState,
            object : StatePickerAdapter.OnStateClickListener {
                override fun onStateClick(countryResponse: GetOverviewModel.States) {
                    selectedState = countryResponse
                    overviewFragment?.onStateChanged(selectedState)
                }

            })
        // setAsDefault follows the checkbox as it changes and is read again on confirm.
        cb.setOnCheckedChangeListener { _, isChecked ->
            setAsDefault = isChecked
        }
        bottomButton.setOnClickListener {
            // Confirm requires a non-empty state name and then calls onStateConfirmed without
            // paymentFlag. Otherwise it asks the user to select a state and closes the sheet.
            if (selectedState.name != "") {
                setAsDefault = cb.isChecked
                presenter.onStateConfirmed(
                    courseId,
                    redemptionId,
                    amount,
                    couponCode,
                    couponApplied,
                    orderId
                )
                statePickerDialog?.dismiss()
            } else {
                showToast(getString(R.string.select_your_state))
                statePickerDialog?.dismiss()
            }
        }
        rvStates.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvStates.adapter = adapter
        closeIv.setOnClickListener {
            statePickerDialog?.dismiss()
        }
        statePickerDialog?.setContentView(view)
    }

    /**
     * For a tutor viewing a course they do not own (isOwn 0), returns IMPORTED or NON-IMPORTED
     * depending on isReselling. For a tutor's own course or missing metadata, returns null. For
     * everyone else, returns PURCHASED or NEW, treating a missing isPurchased as 0.
     */
    fun getCourseStatus(): String? {
        var status: String? = null
        val metaData: GetOverviewModel.MetaData? =
            overviewModel?.overViewCourseModel?.metadata
        if (presenter.isTutor()) {
            if (metaData?.isOwn == 0) status =
                if (metaData.isReselling == AppConstants.ChatOption.YES.value) "IMPORTED"
                else "NON-IMPORTED"
        } else {
            status =
                if ((metaData?.isPurchased ?: 0) == AppConstants.ChatOption.YES.value) "PURCHASED"
                else "NEW"
        }
        return status
    }

    /**
     * Builds the survey URL from the hash and the user info, then runs a task on that URL. Its
     * onPostExecute receives a JSONObject and reads survey_status and html from it.
     */
    fun showSurveyIfNeeded(surveyHash: String) {
        val surveyUrl = f.t.a.h.b.b(surveyHash, getSurveyUserInfo())
        object : f.t.a.g.c() {
            override fun onPostExecute(obj: JSONObject?) {
                try {
                    if (obj != null) {
                        val surveyStatus = obj.getJSONObject(surveyStatusKey)
                        val html = obj.getString(htmlKey)
                        // The survey opens only while its collector is open: the feedback fragment
                        // is stored on ValmeraApplication, and SMSurveyActivity starts with the
                        // hash and screen name. A closed collector or a null response clears the
                        // stored fragment.
                        if (!surveyStatus.getBoolean(collectorClosedKey)) {
                            ValmeraApplication.surveyFragment = SMFeedbackFragment.a3(surveyUrl, html, true)
                            startActivity(
                                Intent(
                                    this@OnlineBatchDetailActivity,
                                    SMSurveyActivity::class.java
                                )
                                    .putExtra("PARAM_SURVEY_MONKEY_HASH", surveyHash)
                                    .putExtra("PARAM_SURVEY_MONKEY_SCREEN", "COURSE_DETAILS")
                            )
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
        }.execute(surveyUrl)
    }

    /**
     * Each field is put in its own try block. A failure, such as a null user or a short mobile
     * number, leaves out only that key, and the other keys are still added.
     */
    fun getSurveyUserInfo(): JSONObject {
        var user: UserBaseModel?
        try {
            user = presenter.getCurrentUser()
        } catch (e: Exception) {
            e.printStackTrace()
            user = null
        }
        val userInfo = JSONObject()
        try {
            userInfo.put("userId", user!!.id.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            userInfo.put("email", user!!.email.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            userInfo.put("orgCode", presenter.getOrgDetails()?.orgCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            userInfo.put("orgId", presenter.getOrgDetails()?.id.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            userInfo.put("isTutorPremium", (if (presenter.isPremiumTutor()) 1 else 0).toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // Type 1 maps to STUDENT, 2 to PARENT, and every other value to TUTOR.
            val userType = when (user!!.type) {
                1 -> "STUDENT"
                2 -> "PARENT"
                else -> "TUTOR"
            }
            userInfo.put("userType", userType)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val mobile: String = user!!.mobile
            // Drops the first three characters of the stored mobile; for example, abc1234567
            // becomes 1234567. A value shorter than three characters throws, and phoneNo is left
            // out.
            userInfo.put("phoneNo", mobile.substring(3))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return userInfo
    }

    /**
     * appName fills the appname_share string used for shareFrom. ACTION is set only for a student
     * or a tutor, and the course status is added only when getCourseStatus returns one.
     */
    fun shareToSocial(appName: String?) {
        val eventMap = hashMapOf<String, Any>()
        eventMap["shareFrom"] = getString(R.string.appname_share, appName)
        eventMap["courseId"] = courseId
        eventMap["courseName"] = overviewModel?.overViewCourseModel?.details?.name.toString()
        if (presenter.isStudent()) {
            eventMap["ACTION"] = "Send Student"
            AppConstants.trackEvent(this, "Share course click student")
        } else if (presenter.isTutor()) {
            eventMap["ACTION"] = "Send Tutor"
            AppConstants.trackEvent(this, "Share course click tutor")
        }
        getCourseStatus()?.let { eventMap["courseStatus"] = it }
        EventTracker.logEvent(this, eventMap)
    }

    /**
     * Order matters: injection creates the presenter, and attachView then lets the presenter call
     * back into this view.
     */
    fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * orderId must already be set, as onOrderIdReceived does, because the !! throws on null. After
     * logging, it opens the payment screen with request 6009, whose OK result goes to
     * presenter.onPaymentSuccess.
     */
    fun startCoursePurchaseFlow() {
        val eventMap = hashMapOf<String, Any>()
        eventMap["ACTION"] = "Buy Course"
        eventMap["orderId"] = orderId!!
        eventMap["courseId"] = courseId
        eventMap["courseName"] = courseName.toString()
        if (overviewModel?.overViewCourseModel?.metadata?.price != null) {
            eventMap["coursePrice"] =
                (overviewModel?.overViewCourseModel?.metadata?.price)?.toFloat()
                    .toString()
        }
        eventMap["finalAmount"] = ((amount?.toFloat() ?: 0f) / 100f).toString()
        getCourseStatus()?.let { eventMap["courseStatus"] = it }
        EventTracker.logEvent(this, eventMap)
        AppConstants.trackEvent(this, "Buy now click student")
        startActivityForResult(
            Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PARAM_ID", orderId)
                .putExtra("PARAM_ID_LABEL", "orderId")
                .putExtra("PARAM_IS_COUPON_APPLIED", couponApplied)
                .putExtra("PARAM_COUPON_CODE", couponCode)
                .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                .putExtra("PARAM_COURSE_ID", courseId.toString())
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_STATE", selectedState.name), 6009
        )
    }

    /**
     * Relaunches with purchased set to false after an edit, so no success sheet appears.
     */
    fun reopenAfterEdit() {
        startActivity(
            Intent(this, OnlineBatchDetailActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_COURSE_PURCHASED", false)
        )
        finish()
    }

    override fun openEditCourse() {
        startActivityForResult(
            EditCourseActivity.newIntent(
                this,
                courseId
            ), 1875
        )
    }

    /**
     * Runs every time tabs are set up. When isPurchased is true, the success sheet is shown on
     * each such run.
     */
    fun setupToolbarAndTabs() {
        setupToolbarTitle()
        setupTabs()
        if (isPurchased) {
            showPurchaseSuccessSheet(courseName)
        }
    }

    /**
     * A null or empty course name sets a blank title.
     */
    fun setupToolbarTitle() {
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(findViewById(ViewIds.toolbar))
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        if (!TextUtils.isEmpty(courseName)) {
            actionBar?.setTitle(courseName)
        } else {
            actionBar?.setTitle("")
        }
    }

    /**
     * Builds a new adapter on each call. Each tab first looks for an existing fragment at index
     * getCount(), the position it is about to take, so fragments the fragment manager restored are
     * reused. Tabs must therefore be added in the same order on every run.
     */
    fun setupTabs() {
        overviewAdapter = ProfilePagerAdapter(supportFragmentManager)

        // overview tab is always shown first
        overviewFragment =
            ProfilePagerAdapter.findFragment(
                supportFragmentManager,
                findViewById<ViewPager>(ViewIds.view_pager).id,
                overviewAdapter!!.getCount()
            ) as OverviewFragment?
                ?: OverviewFragment.newInstance(courseId, isPurchased)
        overviewAdapter!!.addFragment(
            overviewFragment,
            getString(R.string.view_pager_batch_details_overview)
        )

        // setup based on batch tabs settings
        if (batchTabsSettings != null) {
            // Only active tabs are added, in their sorted order, and unmatched tabType values add
            // nothing. With empty or missing settings, the defaults are content, announcements and
            // students.
            if (batchTabsSettings!!.getData().getTabs().size > 0) {
                for (model in batchTabsSettings!!.getData().getTabs()) {
                    if (model.isActive == 0) {
                        continue
                    }
                    when (model.tabType) {
                        AppConstants.TabType.CONTENT.value -> setupContentTab()
                        AppConstants.TabType.ANNOUNCEMENTS.value -> setupAnnouncementsTab()
                        AppConstants.TabType.STUDENTS.value -> setupStudentsTab()
                        AppConstants.TabType.UPDATES.value -> setupUpdatesTab()
                        AppConstants.TabType.LIVE.value -> setupLiveTab()
                    }
                }
            } else {
                setupContentTab()
                setupAnnouncementsTab()
                setupStudentsTab()
            }
        } else {
            setupContentTab()
            setupAnnouncementsTab()
            setupStudentsTab()
        }

        findViewById<ViewPager>(ViewIds.view_pager).adapter = overviewAdapter
        // The limit equals the tab count, so every page stays attached while the user switches
        // tabs.
        findViewById<ViewPager>(ViewIds.view_pager).offscreenPageLimit =
            overviewAdapter!!.getCount()
        findViewById<TabLayout>(ViewIds.tab_layout).setupWithViewPager(findViewById<ViewPager>(ViewIds.view_pager))

        findViewById<ViewPager>(ViewIds.view_pager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Students log a view event on every page change. An added fragment that is not
            // already loading refreshes, and the content tab also resumes its content.
            override fun onPageSelected(position: Int) {
                try {
                    if (presenter.isStudent()) {
                        onTabContentClicked("viewed_course_content", false)
                    }
                } catch (e: Exception) {
                }
                // Every page must extend BaseFragment, or this cast throws.
                val fragment =
                    overviewAdapter?.getItem(position) as BaseFragment
                if (fragment.isAdded) {
                    if (!fragment.isLoading()) {
                        fragment.refresh()
                    }
                    if (fragment is ContentFragment) {
                        fragment.onResumeContent()
                    }
                }
                isHomeworkPage = fragment is HomeworkFragment
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // Singular deep link names become plural and are uppercased before the lookup; for
        // example, update becomes UPDATES. When the adapter is null, the position falls back to 0.
        if (!TextUtils.isEmpty(intent.getStringExtra("PARAM_TAB"))) {
            var selectedTabPosition = -1
            var tabName = intent.getStringExtra("PARAM_TAB")
            when (tabName) {
                "update" -> tabName = "updates"
                "student" -> tabName = "students"
                "announcement" -> tabName = "announcements"
            }
            if (tabName != null) {
                selectedTabPosition =
                    overviewAdapter?.getPositionByTitle(tabName.uppercase(Locale.ROOT)) ?: 0
                if (selectedTabPosition != -1) {
                    findViewById<ViewPager>(ViewIds.view_pager).currentItem =
                        overviewAdapter?.getPositionByTitle(tabName.uppercase(Locale.ROOT))
                            ?: 0
                }
            }
        }
        // metaData may still be null here, which hides the icon. fetchOverviewSuccess sets the
        // visibility again after the overview loads.
        if (metaData?.isMoreOptionEnabled == 1) {
            findViewById<ImageView>(ViewIds.iv_info).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(ViewIds.iv_info).visibility = View.GONE
        }
        // Logs the tap, then shows the social dialog when the course enables share objects and has
        // links, or the simpler share sheet otherwise.
        findViewById<ImageView>(ViewIds.iv_share).setOnClickListener {
            val eventMap = hashMapOf<String, Any>()
            eventMap["ACTION"] = "Share button click"
            eventMap["courseId"] = courseId
            eventMap["courseName"] = courseName.toString()
            EventTracker.logEvent(this, eventMap)
            if (ViewUtils.isTrue(overviewModel?.overViewCourseModel?.metadata?.toShowShareObjects)) {
                overviewModel?.overViewCourseModel?.socialLinks?.let {
                    showShareDialog(it)
                }
            } else {
                showShareSheet()
            }
        }
        // Checks the flag again before showing the sheet, so the tap does nothing while more
        // options are disabled.
        findViewById<ImageView>(ViewIds.iv_info).setOnClickListener {
            if (metaData?.isMoreOptionEnabled == 1) {
                moreOptionsDialog?.show()
            }
        }
    }

    /**
     * Adds the content tab at the next position. It reuses a restored fragment at that index or
     * creates one for folderId and this course.
     */
    fun setupContentTab() {
        overviewAdapter?.apply {
            contentFragment =
                ProfilePagerAdapter.findFragment(
                    supportFragmentManager,
                    findViewById<ViewPager>(ViewIds.view_pager).id,
                    getCount()
                ) as ContentFragment?
                    ?: ContentFragment.newInstance(folderId, courseId)
            addFragment(contentFragment, getString(R.string.view_pager_batch_details_content))
        }
    }

    /**
     * Adds the announcements tab at the next position, reusing a restored fragment or creating one
     * for this course.
     */
    fun setupAnnouncementsTab() {
        overviewAdapter?.apply {
            announcementFragment =
                ProfilePagerAdapter.findFragment(
                    supportFragmentManager,
                    findViewById<ViewPager>(ViewIds.view_pager).id,
                    getCount()
                ) as AnnouncementsFragment?
                    ?: AnnouncementsFragment.newInstance(true, courseId)
            addFragment(
                announcementFragment,
                getString(R.string.view_pager_batch_details_announcements)
            )
        }
    }

    /**
     * Adds the students tab at the next position, reusing a restored fragment or creating one for
     * this course.
     */
    fun setupStudentsTab() {
        overviewAdapter?.apply {
            studentsFragment =
                ProfilePagerAdapter.findFragment(
                    supportFragmentManager,
                    findViewById<ViewPager>(ViewIds.view_pager).id,
                    getCount()
                ) as BatchStudentFragment?
                    ?: BatchStudentFragment.newInstance(true, courseId, null)
            addFragment(
                studentsFragment,
                getString(R.string.view_pager_batch_details_students)
            )
        }
    }

    /**
     * A null course name is passed as an empty string when a new updates fragment is created.
     */
    fun setupUpdatesTab() {
        overviewAdapter?.apply {
            updatesFragment =
                ProfilePagerAdapter.findFragment(
                    supportFragmentManager,
                    findViewById<ViewPager>(ViewIds.view_pager).id,
                    getCount()
                ) as UpdatesFragment?
                    ?: UpdatesFragment.newInstance(courseId, courseName ?: "")
            addFragment(updatesFragment, getString(R.string.view_pager_batch_details_updates))
        }
    }

    /**
     * A new live tab is created with the multiple-course entity type unless a restored fragment
     * exists at that index.
     */
    fun setupLiveTab() {
        overviewAdapter?.apply {
            liveFragment =
                ProfilePagerAdapter.findFragment(
                    supportFragmentManager,
                    findViewById<ViewPager>(ViewIds.view_pager).id,
                    getCount()
                ) as BundleRecommendView?
                    ?: BundleRecommendView.newInstance(
                        courseId, AppConstants.EntityType.MULTIPLE_COURSE.value
                    )
            addFragment(liveFragment, getString(R.string.view_pager_batch_details_live))
        }
    }

    /**
     * When a recommendation exists, the recommendation screen opens with request 3842 and receives
     * the order, coupon, state and the overview serialized to JSON. Otherwise the state sheet
     * appears only when no state name is chosen and paymentFlag is not valid; in every other case
     * payment starts.
     */
    fun showRecommendOrBuy() {
        if (hasRecommendedCourse) {
            val courseString = Gson().toJson(overviewModel?.overViewCourseModel)
            startActivityForResult(
                Intent(this, RecommendBundleCourseActivity::class.java)
                    .putExtra("COURSE_ID", courseId)
                    .putExtra("ORDER_ID", orderId)
                    .putExtra("PARAM_IS_COUPON_APPLIED", couponApplied)
                    .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                    .putExtra("PARAM_COUPON_CODE", couponCode)
                    .putExtra("PARAM_STATE", selectedState.name)
                    .putExtra("COURSE_OVERVIEW_MODEL", courseString),
                3842
            )
        } else {
            if (!ViewUtils.isNotEmpty(selectedState.name) && !paymentFlag.isValid()) showSelectStateSheet() else startCoursePurchaseFlow()
        }
    }

    /**
     * The course name comes from the caller. Sharing uses the social dialog when the course
     * enables it, otherwise the overview fragment's share. The main button only closes the sheet,
     * while check later also closes this screen.
     */
    fun showPurchaseSuccessSheet(courseName: String?) {
        val bottomSheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_success_payment, null)
        val tvCourseName = view.findViewById<TextView>(R.id.tv_course_name)
        val btnSheetCourse = view.findViewById<Button>(R.id.btn_sheet_course)
        val tvCheckLater = view.findViewById<TextView>(R.id.tv_check_later)
        val llShareCoupon = view.findViewById<LinearLayout>(R.id.sharecoupon_button)
        tvCourseName.text = courseName
        llShareCoupon.setOnClickListener {
            if (ViewUtils.isTrue(overviewModel?.overViewCourseModel?.metadata?.toShowShareObjects)) {
                overviewModel?.overViewCourseModel?.socialLinks?.let {
                    showShareDialog(it)
                }
            } else {
                overviewFragment?.shareCourse(courseName)
            }
        }
        btnSheetCourse.setOnClickListener {
            bottomSheet.dismiss()
        }
        tvCheckLater.setOnClickListener {
            bottomSheet.dismiss()
            finish()
        }
        bottomSheet.setContentView(view)
        bottomSheet.show()
    }

    /**
     * A null value opens nothing, because showShareDialog returns early.
     */
    override fun onSocialLinkSelected(socialLinks: GetOverviewModel.SocialLinks?) {
        showShareDialog(socialLinks)
    }

    /**
     * Sends an empty BusEvent on the application's event bus before closing, so subscribers are
     * notified.
     */
    override fun refreshAndFinish() {
        (application as ValmeraApplication).eventBus.send(BusEvent())
        finish()
    }

    /**
     * Results 767 and 768 come back through request 765 and are handled in onActivityResult.
     */
    override fun openAnnouncement(item: NoticeHistoryItem?) {
        startActivityForResult(
            Intent(this, AnnouncementPreviewActivity::class.java)
                .putExtra("param_notice_item", item)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_IS_ONLINE_COURSE", true), 765
        )
    }

    /**
     * These view callbacks do nothing here. isLoggedIn always reports true, and getBaseViewModel
     * always returns null.
     */
    override fun showProgress(message: Int) {}
    override fun onStateSelected(selected: Boolean) {}
    override fun showLoading(show: Boolean) {}
    override fun getBaseViewModel(): Any? = null
    override fun isLoggedIn(): Boolean = true
    override fun closeActivity() {}
    override fun hideProgress() {}
    override fun hideKeyboard() {}

    companion object
}
