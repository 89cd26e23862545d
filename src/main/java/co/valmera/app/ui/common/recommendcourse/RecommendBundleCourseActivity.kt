/*
 * Runs the purchase screen for one course plus optional bundled courses: it reads the chosen
 * course from intent extras, lets the user add bundle courses and a state, and hands off to an
 * online payment screen. onCreate reads the extras, injects and attaches the presenter, builds the
 * lists and the state sheet, then asks the presenter for bundle, coupon and selection data. The
 * presenter answers through the BundleRecommendView callbacks, which fill the adapters, the button
 * label and the amount. The bottom button asks for price details, and onPaymentSuccess or
 * onBuyNowClick launches payment. The payment result goes back to the presenter for verification,
 * so amount, orderId, selectedState and the coupon fields are shared state across these steps.
 */
package co.valmera.app.ui.common.recommendcourse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.mark.R
import com.github.siyamed.shapeimageview.RoundedImageView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import shared.app.core.ViewIds
import shared.app.core.utils.AnalyticsTracker as AnalyticsHelper2
import co.valmera.app.ui.base.ActivityComponent
import app.core.main.ui.common.bundle.BundlePresenter
import app.core.main.ui.common.bundle.BundleRecommendView
import app.core.main.ui.common.bundle.adapters.BundleCourseAdapter
import app.core.main.ui.common.bundle.adapters.BundlePriceAdapter
import app.core.main.ui.common.store.overview.states.StatePickerAdapter
import app.ui.date.ImageLoader
import javax.inject.Inject

class RecommendBundleCourseActivity : BaseActivity(), BundleRecommendView,
    BundleCourseAdapter.CourseSelectionListener {

    /**
     * Filled from the "COURSE_ID" extra with a default of 0, so it is non-null after
     * readIntentExtras; the presenter always receives it as a string.
     */
    private var courseId: Int? = null
    /**
     * Starts from the "ORDER_ID" extra and is replaced in onPaymentSuccess; onActivityResult
     * unwraps it with !!, so it must be set before a successful payment result arrives.
     */
    private var orderId: String? = null

    @Inject
    lateinit var presenter: BundlePresenter<BundleRecommendView>

    private var priceAdapter: BundlePriceAdapter? = null
    private var courseAdapter: BundleCourseAdapter? = null
    /**
     * Set only from the submit button value in onCouponsLoaded; while still null, the payment
     * screen receives 0.
     */
    private var amount: Long? = null
    private var couponCode: String? = null
    private var redemptionId: String? = null
    /**
     * Flag taken from the intent, default 0, and forwarded unchanged to the price, payment and
     * verify calls.
     */
    private var couponApplied: Int = 0
    private var overviewCourse: GetOverviewModel.OverViewCourseModel? = null
    private var overviewCourseDetail: GetOverviewModel.OverviewCourseDetailModel? = null
    /**
     * Changed only through setSelectedState, either from a picker click or from onStatesLoaded;
     * its name goes to the payment screen and to verification.
     */
    private var selectedState: GetOverviewModel.States? = null
    private var setAsDefault = false
    /**
     * Taken from the "PARAM_STATE" extra, or "" when absent; a non-blank value lets startPayment
     * skip the state prompt and wins over selectedState during verification.
     */
    private var stateName: String = ""
    /**
     * Created only when the overview lists states; otherwise it stays null and showStateDialog
     * does nothing.
     */
    private var stateDialog: BottomSheetDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acitvity_recommend_bundle_course)
        // Must run before setupRecyclerViews and setupStatePicker, because both read
        // overviewCourse, which is parsed from these extras.
        readIntentExtras()
        // The presenter is injected and attached here, so every presenter call below has to come
        // after this line.
        injectDependencies()
        setupRecyclerViews()
        presenter.fetchBundleDetails()
        setupStatePicker()
        setupBuyButton()
        // With the default courseId of 0, this sends "0".
        presenter.fetchCouponDetails(courseId.toString())
        // Null is passed for the selection set because no bundle course has been picked yet.
        presenter.updateSelectedCourses(courseId.toString(), null)

    }

    private fun injectDependencies() {
        activityComponent.inject(this)
        presenter.attachView(this)
    }

    /**
     * Builds the state sheet once but does not show it; showStateDialog shows it later, and
     * nothing is built when the overview has no states.
     */
    private fun setupStatePicker() {
        val states = overviewCourse?.states
        if (states != null) {
            val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_state_picker, null)
            stateDialog = BottomSheetDialog(this)
            val stateRecyclerView: RecyclerView = view.findViewById(R.id.rv_country)
            val ivClose: ImageView = view.findViewById(R.id.iv_close)
            val btnBottom: Button = view.findViewById(R.id.btn_bottom)
            val cbSetDef: CheckBox = view.findViewById(R.id.cb_set_def)
            // selectedState is still null here (onStatesLoaded sets it later), so no state is checked yet.
            val countryPickerAdapter = StatePickerAdapter(states, states, selectedState, object: StatePickerAdapter.OnStateClickListener {
                override fun onStateClick(countryResponse: GetOverviewModel.States) {
                    setSelectedState(countryResponse)
                }
            })

            cbSetDef.setOnCheckedChangeListener { buttonView, isChecked ->
                setAsDefault = isChecked
            }

            // A null selectedState gives a null name, which is not equal to "", so that case also
            // takes the first branch and requests prices.
            btnBottom.setOnClickListener {
                if (selectedState?.name != "") {
                    setAsDefault = cbSetDef.isChecked
                    requestPriceDetails()
                    stateDialog?.dismiss()
                    return@setOnClickListener
                } else {
                    // Only an exactly empty name reaches this prompt; the sheet closes in both
                    // branches.
                    showMessage(getString(R.string.select_your_state))
                    stateDialog?.dismiss()
                }
            }

            stateRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            stateRecyclerView.adapter = countryPickerAdapter

            ivClose.setOnClickListener {
                stateDialog?.dismiss()
            }

            stateDialog?.setContentView(view)
        }
    }


    /**
     * Also fills the toolbar and the selected-course card. The course adapter gets overviewCourse,
     * while the price adapter stays empty until onCouponsLoaded.
     */
    private fun setupRecyclerViews() {
        this.setupToolbar()
        this.bindSelectedCourse()
        findViewById<RecyclerView>(ViewIds.rv_courseList).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        courseAdapter = BundleCourseAdapter(this, overviewCourse)
        findViewById<RecyclerView>(ViewIds.rv_courseList).adapter = courseAdapter

        findViewById<RecyclerView>(ViewIds.rv_priceList).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        priceAdapter = BundlePriceAdapter()
        findViewById<RecyclerView>(ViewIds.rv_priceList).adapter = priceAdapter

    }

    /**
     * This button only requests price details; payment is launched later through the presenter
     * callbacks.
     */
    private fun setupBuyButton() {
        findViewById<Button>(ViewIds.btn_bottom).setOnClickListener {
            requestPriceDetails()
        }

    }

    private fun setupToolbar() {
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.purchase_course)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Extra keys must match the caller's. Gson returns null for a missing JSON string, which
     * leaves both overviewCourse and overviewCourseDetail null.
     */
    private fun readIntentExtras() {
        courseId = intent.getIntExtra("COURSE_ID", 0)
        orderId = intent.getStringExtra("ORDER_ID")
        couponApplied = intent.getIntExtra("PARAM_IS_COUPON_APPLIED", 0)
        redemptionId = intent.getStringExtra("PARAM_REDEMPTION_ID")
        couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        stateName = intent.getStringExtra("PARAM_STATE") ?: ""
        val type = object : TypeToken<GetOverviewModel.OverViewCourseModel>() {}.type
        val couseOverviewString: String? = intent.getStringExtra("COURSE_OVERVIEW_MODEL")
        val gson = Gson()
        overviewCourse = gson.fromJson(couseOverviewString, type)
        overviewCourseDetail = overviewCourse?.details

    }

    /**
     * Stores the presenter's order id in place of the intent one before launching, so the payment
     * extras and the later verification use it.
     */
    override fun onPaymentSuccess(orderId: String, response: String) {
        this.orderId = orderId
        startPayment()
    }

    /**
     * Reports RESULT_OK to the calling screen and closes.
     */
    override fun onPurchaseSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun getBaseViewModel(): ActivityComponent? = null

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * Clears the adapter's selection, then launches payment with the current amount.
     */
    override fun onBuyNowClick() {
        courseAdapter?.clearSelection()
        startPayment()
    }

    override fun onBundleDataLoaded(bundleDataModel: BaseBundleModel) {
        setBundleModel(bundleDataModel)
    }

    /**
     * Each selection change sends the base course id together with the whole selected set.
     */
    override fun onCoursesSelected(selectedCourses: HashSet<Int?>) {
        presenter.updateSelectedCourses(courseId.toString(), selectedCourses)
    }

    override fun onStatesLoaded(model: GetOverviewModel.States?) {
        setSelectedState(model)
    }

    override fun onCouponsLoaded(model: CourseCouponsModel?) {
        // Only the first coupon's price breakdown is shown; an empty coupon list shows none.
        model?.data?.couponsList?.firstOrNull()?.priceDetails?.let {
            priceAdapter?.setPriceDetails(it)
        }
        // The button text and amount both come from submitButton; this amount is what reaches the
        // payment screen as PARAM_AMOUNT.
        model?.data?.label?.submitButton?.let {
            findViewById<Button>(ViewIds.btn_bottom).text = it.text
            amount = it.value
        }
    }

    private fun setSelectedState(model: GetOverviewModel.States?) {
        selectedState = model
    }

    /**
     * The set always contains the base course; HashSet removes repeats, e.g. base 12 plus adapter
     * ids {7, 12} gives {12, 7}.
     */
    private fun requestPriceDetails() {
        val selectedCourseIds = HashSet<Int?>()
        selectedCourseIds.add(courseId)
        courseAdapter?.getSelectedCourseIds()
            ?.let { selectedCourseIds.addAll(it) }
        presenter.fetchPriceDetails(
            selectedCourseIds,
            orderId,
            redemptionId,
            amount,
            couponCode,
            couponApplied
        )
    }

    /**
     * Does nothing while courseAdapter is null.
     */
    private fun setBundleModel(model: BaseBundleModel?) {
        with(courseAdapter) {
            this?.setBundleModel(model)
        }
    }
    /**
     * Fills the static selected-course card from overviewCourse and overviewCourseDetail; a null
     * detail leaves the texts empty or null.
     */
    private fun bindSelectedCourse() {
        findViewById<LinearLayout>(ViewIds.ll_subheading).visibility = View.GONE
        findViewById<View>(ViewIds.sectionItem)?.findViewById<TextView>(ViewIds.textView)?.text = getString(R.string.selected_course_caps)
        findViewById<View>(ViewIds.sectionItem)?.findViewById<TextView>(ViewIds.tvEmblem)?.visibility = View.GONE
        findViewById<View>(ViewIds.selectedCourse).apply {
            findViewById<TextView>(ViewIds.heading)?.text = overviewCourseDetail?.name
            findViewById<TextView>(ViewIds.tv_subheading)?.text = overviewCourseDetail?.description
            findViewById<TextView>(ViewIds.tv_emblem_text)?.text = overviewCourseDetail?.label?.text
            findViewById<TextView>(ViewIds.tv_price_text)?.text = "${getString(R.string.rupee_symbol)} ${overviewCourse?.priceDetails?.coursePrice}/-"
            // A totalAmount of -1 hides the struck-through price; any other value is shown as a
            // plain number, e.g. 999 becomes "999".
            if (overviewCourse != null && overviewCourse?.priceDetails != null && overviewCourse?.priceDetails?.totalAmount == -1L) {
                findViewById<TextView>(ViewIds.tv_striked_price_text)?.visibility = View.GONE
            } else {
                findViewById<TextView>(ViewIds.tv_striked_price_text)?.text = "${overviewCourse?.priceDetails?.totalAmount}"
            }
            // Only a discount of exactly 0.0f hides the percent text; a null detail falls to the
            // else branch.
            if (overviewCourseDetail?.discount == 0.0f) {
                findViewById<TextView>(ViewIds.tv_off_percent_text).visibility = View.GONE
            } else {
                findViewById<TextView>(ViewIds.tv_off_percent_text)?.text = "${overviewCourseDetail?.discount}"
            }
            // Without a tag the triangle is made INVISIBLE, so it still keeps its layout space.
            if (overviewCourseDetail?.tag != null) {
                findViewById<TextView>(ViewIds.tv_left_label)?.text = overviewCourseDetail?.tag?.text
            } else {
                findViewById<ImageView>(ViewIds.iv_left_label_triangle).visibility = View.INVISIBLE
            }

            // Cart status views are never used on this screen.
            findViewById<TextView>(ViewIds.tv_course_cart_status).visibility = View.GONE
            findViewById<ImageView>(ViewIds.iv_course_cart_status).visibility = View.GONE
            ImageLoader.loadImage(findViewById<RoundedImageView>(ViewIds.img_Thumbnail), overviewCourseDetail?.thumbnail, R.drawable.course_placeholder)
            ImageLoader.loadImage(findViewById<ImageView>(ViewIds.img_subheading_icon), overviewCourseDetail?.label?.iconUrl, R.drawable.course_placeholder)

        }

    }

    /**
     * The prompt appears only when the selected name is exactly "" and stateName is blank; a null
     * selectedState goes straight on to payment.
     */
    private fun startPayment() {
        if (selectedState?.name == "") {
            if (stateName.isBlank()) {
                showNoStateSelectedSheet()
                return
            }
        }

        // Analytics errors are caught and ignored, so logging can never stop the payment launch.
        try {
            AnalyticsHelper2.logEvent(this, HashMap<String, Any>().apply {
                this["ACTION"] = "Bundling buy click"
                this["couponCode"] = "$couponCode"
            })
        } catch (e: Exception) {
        }
        // Request code 6009 is the one onActivityResult checks. The amount defaults to 0L, and
        // PARAM_STATE may be null.
        startActivityForResult(Intent(this, CommonOnlinePayActivity::class.java).putExtra("PARAM_AMOUNT", amount ?: 0L)
                    .putExtra("PARAM_ID", orderId)
                    .putExtra("PARAM_ID_LABEL", "orderId")
                    .putExtra("PARAM_IS_COUPON_APPLIED", couponApplied)
                    .putExtra("PARAM_COUPON_CODE", couponCode).putExtra("PARAM_REDEMPTION_ID", redemptionId)
                    .putExtra("PARAM_COURSE_ID", courseId.toString())
                    .putExtra("PARAM_COURSE_NAME", overviewCourse?.details?.name)
                    .putExtra("PARAM_STATE", selectedState?.name), 6009)

    }
    /**
     * Shown only when the overview has states; the select link closes this sheet and opens the
     * picker built in setupStatePicker.
     */
    private fun showNoStateSelectedSheet() {
        if (overviewCourse != null && overviewCourse?.states != null) {
            val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_no_state_selected, null)
            val sheetDialog = BottomSheetDialog(this)
            val tvStateSelect = view.findViewById<TextView>(R.id.tv_select_state)
            tvStateSelect.setOnClickListener {
                sheetDialog.dismiss()
                showStateDialog()
            }


            sheetDialog.apply {
                setContentView(view)

            }.show()
        }

    }

    private fun showStateDialog() {
        stateDialog?.show()
    }

    /**
     * getLongExtra always returns a value when data is non-null, so amount is null only when data
     * is null, and that case finishes the screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val amount = data?.getLongExtra("PARAM_AMOUNT", 0)
        if (amount != null) {
            // The state name from the intent takes priority; selectedState's name is used only
            // when that name is blank.
            val state = if (stateName.isNotBlank()) {
                stateName
            } else {
                selectedState?.name
            }
            if (requestCode == 6009 && resultCode == Activity.RESULT_OK) {
                // Verification runs only for request 6009 with RESULT_OK. orderId and the
                // PARAM_RAZORPAY_ID extra must both be non-null here, because !! throws otherwise.
                presenter.verifyPayment(orderId!!, data?.getStringExtra("PARAM_RAZORPAY_ID")!!, amount, state, couponApplied, redemptionId, couponCode)
            } else {
                finish()
            }
        } else {
            finish()
        }

    }

    companion object
}
