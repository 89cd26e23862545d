/*
 * Hosts a stack of ContentFragment screens for one course's folders or content, and runs that
 * course's purchase flow. onCreate picks the first screen from either an ACTION_VIEW link or
 * intent extras; the extras path also asks the presenter for the overview and, when allowed, for
 * coupons. Presenter callbacks fill shared fields: onOverviewLoaded stores the state and builds
 * the state picker, onCouponLoaded stores coupon values, and onOrderIdReceived stores the order id
 * and calls proceedWithPurchase. That method opens the recommended-bundle screen (request 3842) or
 * the payment screen (request 6009), and a 6009 success completes the purchase with the stored
 * values and then clears them.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.mark.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import shared.app.core.ViewIds
import co.valmera.app.ui.base.ActivityComponent
import shared.app.core.ui.screens.store.batch.ContentView
import app.main.core.ui.live.GoLiveViewModel
import core.app.main.ui.common.courses.batchdetail.content.ContentFragment
import app.core.main.ui.common.store.overview.states.StatePickerAdapter
import app.ui.date.AppConstants
import javax.inject.Inject

class ContentActivity : BaseActivity(), ContentFragment.ContentListener, ContentView {

    @Inject
    lateinit var presenter: GoLiveViewModel<ContentView>

    private var folderId: Int? = null
    var courseId: Int? = null
    /**
     * Price sent to generateOrderId and to the payment screen; openFolder and showStudentContent
     * overwrite it with each fragment's amount.
     */
    private var amount: Long = 0
    private var isFreeContent: Int? = null
    /**
     * Read only by closeActivity, so only the detail-view launch lets a fragment close this
     * screen.
     */
    private var isDetailView: Boolean? = false
    private var contentModel: ContentBaseModel? = null

    private var stateDialog: BottomSheetDialog? = null
    /**
     * Starts as a default States; a blank name is treated as "no state chosen" by the Select
     * button and by proceedWithPurchase.
     */
    private var selectedState: GetOverviewModel.States = GetOverviewModel.States()
    private var setAsDefault = false
    /**
     * Order and coupon fields feed generateOrderId and the next screen, and are reset once a 6009
     * payment result is handled.
     */
    private var orderId: String? = null
    private var couponCode: String? = null
    private var redemptionId: String? = null
    /**
     * 1 only when onCouponLoaded got both a coupon code and a redemption id, otherwise 0.
     */
    private var isCouponApplied : Int = 0
    /**
     * Set from the overview's price and metadata, and checked first in proceedWithPurchase, so it
     * outranks the state check.
     */
    private var hasRecommendedCourse: Boolean = false
    private var overviewModel: GetOverviewModel.OverViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content)
        setupToolbar()
        injectDependencies()

        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            try {
                val data: Uri = this.intent.data!!
                val segments: List<String> = data.pathSegments

                // deep link path carries the folder id and the course id
                if (segments.size > 3) {
                    // For a path with segments [x, y, 12, 34], folderId becomes 12 and courseId
                    // 34; a non-numeric segment throws, which the catch turns into a toast and
                    // finish.
                    folderId = segments[2].toInt()
                    courseId = segments[3].toInt()
                    // The link carries no price, so amount is -1, which getPaymentAmount and
                    // getAmount then report.
                    amount = -1
                    supportActionBar?.setTitle("")
                    // After recreation the fragment manager restores its back stack, so adding
                    // again would stack a duplicate fragment.
                    if (savedInstanceState == null) showFolderContent(folderId!!, courseId!!)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                showToast(R.string.error_loading_try_again)
                finish()
            }

        } else {

            // The detail-view branch is checked first, so an intent with every extra opens course
            // content rather than a folder; missing extras fall to the error branch.
            when {
                intent.hasExtra("PARAM_IS_DETAIL_VIEW") && intent.hasExtra("PARAM_COURSE_ID")
                        && intent.hasExtra("PARAM_AMOUNT") && intent.hasExtra("PARAM_CONTENT_MODEL") -> {
                    amount = intent.getLongExtra("PARAM_AMOUNT", 0)
                    courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
                    isDetailView = intent.getBooleanExtra("PARAM_IS_DETAIL_VIEW", false)
                    contentModel = intent.getSerializableExtra("PARAM_CONTENT_MODEL") as ContentBaseModel?

                    presenter.fetchOverview(courseId!!, false)
                    // Overview is requested for every extras launch, but coupons only when the
                    // presenter says so, leaving coupon fields null otherwise.
                    if (presenter.shouldFetchCoupons()) presenter.fetchCoupons(courseId!!)

                    if (savedInstanceState == null) showCourseContent(courseId!!, contentModel!!)
                    supportActionBar?.setTitle(intent.getStringExtra("PARAM_TITLE"))
                }
                intent.hasExtra("PARAM_FOLDER_ID") && intent.hasExtra("PARAM_AMOUNT")
                        && intent.hasExtra("PARAM_COURSE_ID") -> {

                    amount = intent.getLongExtra("PARAM_AMOUNT", 0)
                    folderId = intent.getIntExtra("PARAM_FOLDER_ID", -1)
                    courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
                    // -1 when the extra is absent, the same default showFolderContent uses.
                    isFreeContent = intent.getIntExtra("PARAM_IS_FREE_CONTENT", -1)

                    if (savedInstanceState == null) showFolderContent(folderId!!, courseId!!, isFreeContent ?: -1)

                    supportActionBar?.setTitle(intent.getStringExtra("PARAM_TITLE"))

                    presenter.fetchOverview(courseId!!, false)
                    if (presenter.shouldFetchCoupons()) presenter.fetchCoupons(courseId!!)
                }
                else -> {
                    showToast(R.string.error_loading_try_again)
                    finish()
                }
            }
        }
    }

    private fun setupToolbar() {
        val toolbar = ViewIds.toolbar
        findViewById<Toolbar>(toolbar).setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(findViewById<Toolbar>(toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
        // attachView must follow inject, because presenter is a lateinit set by the inject call.
        presenter.attachView(this)
    }

    override fun getBaseViewModel(): ActivityComponent? {
        return null
    }

    override fun getPaymentAmount(): Long? {
        return amount
    }

    /**
     * Called by the fragment; each call pushes another fragment, so back returns to the previous
     * folder.
     */
    override fun openFolder(folderId: Int, amount: Long, courseId: Int, title: String) {
        supportActionBar!!.setTitle(title)
        this.amount = amount
        showFolderContent(folderId, courseId)
    }

    /**
     * Same pattern as openFolder but opens a content item; the toolbar title and amount follow the
     * latest screen.
     */
    override fun showStudentContent(courseId: Int, model: ContentBaseModel?, amount: Long, title: String) {
        supportActionBar!!.setTitle(title)
        this.amount = amount
        showCourseContent(courseId, model!!)
    }

    /**
     * Uses replace plus addToBackStack under one tag, so the back stack count matches how many
     * screens were opened here.
     */
    private fun showFolderContent(folderId: Int, courseId: Int, isFreeContent: Int = -1) {
        supportFragmentManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right).replace(R.id.frame_layout, ContentFragment.newFolderInstance(folderId, courseId, isFreeContent),
                "ContentFragment").addToBackStack("ContentFragment").commit()
    }

    private fun showCourseContent(courseId: Int, contentModel: ContentBaseModel) {
        supportFragmentManager.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right).replace(R.id.frame_layout, ContentFragment.newContentInstance(courseId, contentModel),
                "ContentFragment").addToBackStack("ContentFragment").commit()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            // Result of the payment screen started in proceedWithPurchase; nothing happens if
            // courseId is null.
            requestCode == 6009 && resultCode == Activity.RESULT_OK -> {
                val isDefault = shouldSetStateAsDefault()
                val state = getChosenState()
                courseId?.let {
                    // Reads the ids and amount the payment screen returned, while state and coupon
                    // values come from this activity's fields.
                    val paymentId = data!!.getStringExtra("PARAM_ID")!!
                    val razorpayId = data.getStringExtra("PARAM_RAZORPAY_ID")!!
                    val orderAmount = data.getLongExtra("PARAM_AMOUNT", 0)
                    presenter.completePurchase(paymentId, razorpayId, orderAmount, isDefault, state.name, state.key, isCouponApplied, redemptionId, couponCode)
                    orderId = null
                    redemptionId = null
                    couponCode = null
                    isCouponApplied = 0
                    hasRecommendedCourse = false
                }
            }
            // Result of the recommended-bundle screen; only a success closes this activity with
            // RESULT_OK.
            requestCode == 3842 -> {
                if(resultCode == Activity.RESULT_OK) {
                    finishWithSuccess()
                }
            }
        }
    }

    override fun closeActivity() {
        isDetailView?.let { if (it) finish() }
    }

    override fun finishWithSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onBackPressed() {
        // With one entry left, popping would show an empty frame. If this is the task root, the
        // batch detail screen for the same courseId is opened before finishing; otherwise the
        // activity just finishes.
        if (supportFragmentManager.backStackEntryCount == 1) {
            if (isTaskRoot) {
                val intent = Intent(this, OnlineBatchDetailActivity::class.java)
                intent.putExtra("PARAM_COURSE_ID", courseId)
                startActivity(intent)
                finish()
            } else finish()
        } else {
            super.onBackPressed()
        }

    }

    /**
     * Builds the picker but does not show it; showStateDialog does. If the overview has no states,
     * stateDialog stays null and showStateDialog does nothing.
     */
    private fun showStatePicker(data: ArrayList<GetOverviewModel.States>) {
        val view: View = layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
        stateDialog = BottomSheetDialog(this)

        val recyclerView: RecyclerView = view.findViewById(R.id.rv_country)
        val btnClose: ImageView = view.findViewById(R.id.iv_close)
        val btnSelect: Button = view.findViewById(R.id.btn_bottom)
        val cbSetDef: CheckBox = view.findViewById(R.id.cb_set_def)
        // A tap on a row updates selectedState at once, even if the sheet is then closed without
        // Select.
        val adapter = StatePickerAdapter(data, data, selectedState, object : StatePickerAdapter.OnStateClickListener {
            override fun onStateClick(countryResponse: GetOverviewModel.States) {
                selectedState = countryResponse
            }
        })

        cbSetDef.setOnCheckedChangeListener { _, isChecked ->
            setAsDefault = isChecked
        }

        btnSelect.setOnClickListener {
            // With a state chosen, Select requests an order id; the reply arrives through
            // onOrderIdReceived, which continues to proceedWithPurchase.
            if (selectedState.name != "") {
                setAsDefault = cbSetDef.isChecked
                courseId?.let { presenter.generateOrderId(it, redemptionId, amount, couponCode, isCouponApplied, orderId) }
                    ?: showToast(R.string.something_went_wrong)
                stateDialog?.dismiss()
            } else {
                showMessage(getString(R.string.select_your_state))
                stateDialog?.dismiss()
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        btnClose.setOnClickListener {
            stateDialog?.dismiss()
        }

        stateDialog?.setContentView(view)
    }

    override fun showStateDialog() {
        // The show listener is set on each call, so the expand step runs every time the sheet
        // appears.
        stateDialog?.setOnShowListener { dialog -> expandStateSheet(dialog) }
        stateDialog?.show()
    }

    private fun expandStateSheet(dialog: DialogInterface) {
        val bottomSheet = (dialog as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
        val behavior = bottomSheet?.let { BottomSheetBehavior.from(it) }
        // Sets the sheet behavior's state once the dialog is shown, because design_bottom_sheet
        // only exists then.
        behavior?.setState(3)
    }

    override fun shouldSetStateAsDefault(): Boolean {
        return setAsDefault
    }

    override fun getChosenState(): GetOverviewModel.States {
        return selectedState
    }

    override fun getAmount(): Long? {
        return amount
    }

    override fun onOrderIdReceived(orderId : String?) {
        this.orderId = orderId
        proceedWithPurchase()
    }

    override fun onEventLogged(eventName: String, success: Boolean) {}

    override fun onOverviewLoaded(model: GetOverviewModel.OverViewModel?, selectedState: GetOverviewModel.States) {

        // The presenter's state replaces any earlier pick, and the picker built next starts from
        // it.
        this.selectedState = selectedState
        this.overviewModel = model

        if(model != null) {
            model.overViewCourseModel?.states?.let {
                showStatePicker(it)
            }
        }

        // Example: isPreview equal to YES, totalPayableAmount 499 and isRecommendedCourseAvailable
        // 1 sets the flag true. If the preview check or the amount check fails, the flag keeps its
        // previous value.
        val shouldShowRecommendedCourse = model != null && model.overViewCourseModel != null && model.overViewCourseModel?.priceDetails != null
                && model.overViewCourseModel!!.priceDetails!!.isPreview == AppConstants.ChatOption.YES.value
        if(shouldShowRecommendedCourse) {
            if(model!!.overViewCourseModel!!.priceDetails!!.totalPayableAmount > 0 )
            this.hasRecommendedCourse = model.overViewCourseModel?.metadata?.isRecommendedCourseAvailable == 1
        }
    }

    override fun onCouponLoaded(couponModel: CourseCouponsModel?) {
        // A null model or null data leaves the earlier coupon fields as they were.
        if (couponModel != null && couponModel.data != null) {
            couponCode = couponModel.data?.label?.text
            redemptionId = couponModel.data?.label?.redeemId

            if(redemptionId != null && couponCode != null){
                isCouponApplied = 1
            }else{
                isCouponApplied = 0
                // A partial label clears both values to blank strings, so later screens get blanks
                // rather than nulls.
                redemptionId = ""
                couponCode = ""
            }
        }
    }

    override fun createOrder() {
        // Same request as the picker's Select button, but with no check that a state was chosen.
        courseId?.let { presenter.generateOrderId(it, redemptionId, amount, couponCode, isCouponApplied, orderId) }
            ?: showMessage(getString(R.string.something_went_wrong))
    }

    fun proceedWithPurchase() {
        if(hasRecommendedCourse)
        {
            // The overview's course model goes to the bundle screen as a Gson JSON string, not as
            // a Serializable extra.
            val courseDetailModelJson = Gson().toJson(overviewModel?.overViewCourseModel)
            startActivityForResult(
                Intent(this, RecommendBundleCourseActivity::class.java)
                    .putExtra("COURSE_ID", courseId)
                    .putExtra("ORDER_ID", orderId)
                    .putExtra("PARAM_IS_COUPON_APPLIED", isCouponApplied)
                    .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                    .putExtra("PARAM_COUPON_CODE", couponCode)
                    .putExtra("PARAM_STATE", selectedState.name)
                    .putExtra("COURSE_OVERVIEW_MODEL", courseDetailModelJson), 3842)
        }
        else if (selectedState.name != "") {
            // Payment needs a state name; request 6009 ties the result back to the branch in
            // onActivityResult.
            AppConstants.trackEvent(this,"Buy now click student")
            startActivityForResult(Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra("PARAM_AMOUNT", amount)
                .putExtra("PARAM_ID", orderId)
                .putExtra("PARAM_ID_LABEL", "orderId")
                .putExtra("PARAM_IS_COUPON_APPLIED", isCouponApplied)
                .putExtra("PARAM_COUPON_CODE", couponCode)
                .putExtra("PARAM_REDEMPTION_ID", redemptionId)
                .putExtra("PARAM_COURSE_ID", courseId.toString())
                .putExtra("PARAM_COURSE_NAME", overviewModel?.overViewCourseModel?.details?.name)
                .putExtra("PARAM_STATE", selectedState.name), 6009)

        } else {
            // With no recommended course and no state, the user is asked to pick a state first.
            showNoStateSheet()
        }
    }

    private fun showNoStateSheet() {
        val view: View = layoutInflater.inflate(R.layout.layout_bottom_sheet_no_state_selected, null)
        val bottomSheetDialog : BottomSheetDialog = BottomSheetDialog(this)
        val tvSelectState: TextView = view.findViewById(R.id.tv_select_state)
        bottomSheetDialog.setOnShowListener { dialog -> expandNoStateSheet(dialog)}
        // Dismisses this sheet and opens the state picker, whose Select button starts
        // generateOrderId again.
        tvSelectState.setOnClickListener { bottomSheetDialog.dismiss();showStateDialog() }
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
    }

    private fun expandNoStateSheet(dialog: DialogInterface) {
        val bottomSheet = (dialog as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
        val behavior = bottomSheet?.let { BottomSheetBehavior.from(it) }
        behavior?.setState(3)
    }
}
