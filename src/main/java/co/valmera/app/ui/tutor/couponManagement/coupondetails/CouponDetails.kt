/*
 * Shows the details of one coupon to a tutor and, when the coupon may be edited, lets the tutor
 * change its limits, switch it between active and inactive, or delete it. onCreate reads the
 * coupon code and an editable flag from the launching intent and asks the presenter for the
 * details. onCouponDetailsLoaded fills the screen and derives the status flags, couponType and
 * courseSelection that the click handlers later read. Edits made in three bottom sheets and two
 * confirmation dialogs go to the presenter. Their results return through onUpdateResult and
 * onStatusUpdated, which fetch the details again so the screen and the values the validators read
 * are refreshed.
 */
package co.valmera.app.ui.tutor.couponManagement.coupondetails

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.couponHistory.CouponHistory
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing
import co.valmera.app.ui.tutor.couponManagement.couponSelectedCourses.CouponSelectedCourses
import co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.couponUsageDetails.CouponUsageDetails
import co.valmera.mark.R

import com.google.android.material.bottomsheet.BottomSheetDialog

import shared.app.core.utils.AnalyticsTracker as AnalyticsHelper2
import co.valmera.app.ui.base.ActivityComponent
import app.common.core.ui.shared.dialogs.confirm.ConfirmDialog
import app.common.core.ui.tutor.coupons.models.CouponApiResponse
import app.common.core.ui.tutor.coupons.models.CouponDetailsResponse
import app.common.core.ui.tutor.coupons.details.CouponDetailsView
import app.common.core.ui.tutor.coupons.details.CouponPresenter
import app.ui.date.ErrorLogger
import app.ui.date.ShareUtils
import app.ui.date.ImageLoader

import kotlinx.android.synthetic.main.coupon_details.*
import kotlinx.android.synthetic.main.coupon_details.couponCode as couponCodeText

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import javax.inject.Inject

/**
 * Implements CouponDetailsView, so the presenter reports loaded details and update results to this
 * activity through the overridden callbacks further down.
 */
class CouponDetails : BaseActivity(), CouponDetailsView {
    /**
     * Each sheet field is replaced with a new dialog every time its show method runs, and is kept
     * so that onUpdateResult can dismiss the sheet whose update succeeded.
     */
    var editOverallUsageSheet: BottomSheetDialog? = null
    var usagePerStudentSheet: BottomSheetDialog? = null
    var minOrderSheet: BottomSheetDialog? = null
    /**
     * Set from the loaded amountLabel on every load, then shown at the top of each edit sheet and
     * passed to ShareUtils; it is null until the first load.
     */
    var amountText: String? = null
    /**
     * The four status flags stay null until the first load and are then set to true or false by
     * comparing the status name with the caps string resources; a null active makes the delete tap
     * do nothing.
     */
    var active: Boolean? = null
    var expiredOrExhausted: Boolean? = null
    var comingSoon: Boolean? = null
    var inactive: Boolean? = null
    /**
     * Sent with every presenter call and to every screen opened from here; inside the sheets'
     * click lambdas, this.couponCode still means this field, not the local TextView of the same
     * name.
     */
    private var couponCode: String? = null
    /**
     * Taken from the value at counts index 3 and forwarded as the minimum cart value when all
     * courses are assigned.
     */
    private var minimumOrderValue: String? = null
    /**
     * Defaults to false when the extra is missing, and gates the edit menu item, the three edit
     * sheets, the activate/inactivate control and the delete control.
     */
    private var editable = false
    private var couponAmount = 0f
    private var createdBy: String = ""

    /**
     * Filled by activityComponent.inject in setupPresenter, so it must not be touched before that
     * call.
     */
    @Inject
    lateinit var presenter: CouponPresenter<CouponDetailsView>
    /**
     * Holds "Private" or "Public" after a load; while it is still null, a tap on total students
     * takes the non-Public branch.
     */
    var couponType:String? = null
    /**
     * Holds "All" or "Few" after a load; while it is still null, a tap on assigned courses opens
     * the selected-courses screen.
     */
    var courseSelection:String? = null

    companion object {
        // Update types reported back to onUpdateResult
        const val MINIMUM_ORDER_VALUE: Int = 0
        /**
         * The values are not in declaration order; the when in onUpdateResult depends only on
         * their being distinct.
         */
        const val USAGE_PER_STUDENT: Int = 2
        const val COUPON_USAGE_LIMIT: Int = 1
    }

    override fun getBaseViewModel(): ActivityComponent? = null

    /**
     * The layout must be set before setupToolbar reads the synthetic toolbar view, and the
     * presenter must be attached before fetchCouponDetails is called.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.coupon_details)
        setupPresenter()
        setupToolbar()

        couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        editable = intent.getBooleanExtra("PARAM_IS_EDITABLE", false)
        // Until onCouponDetailsLoaded runs, the status flags, couponType and courseSelection are
        // null and the click handlers below act on those null values.
        presenter.fetchCouponDetails(couponCode)

        tv_viewHistory.setOnClickListener {
            val viewHistIntent = Intent(this, CouponHistory::class.java)
            viewHistIntent.putExtra("PARAM_COUPON_CODE", couponCode)
            startActivity(viewHistIntent)
        }

        // An active coupon opens the dialog for making it inactive (open = false); an inactive
        // coupon, or a null flag before loading, opens the dialog for making it active.
        ll_makeInactive.setOnClickListener {
            if (active == true) {
                showActivateDialog(false)
            } else {
                showActivateDialog(true)
            }
        }
        ll_shareCoupon.setOnClickListener {
            showToast(getString(R.string.coming_soon))
        }

        // The share text combines the app name and the org code string resource, and is handed to
        // ShareUtils together with the amount label and the coupon code.
        ll_shareWhatsapp.setOnClickListener {
            val couponStr = getString(R.string.app_name) + " App : http://apps.example/app/store?orgCode=" + getString(R.string.valmera_org_code)
            ShareUtils.getInstance().share(this, couponStr, amountText, couponCode)
        }

        tv_usageTillDate.setOnClickListener {
            val viewHistIntent = Intent(this, CouponUsageDetails::class.java)
            viewHistIntent.putExtra("PARAM_COUPON_CODE", couponCode)
            startActivity(viewHistIntent)
        }

        // For public coupons the student-selection screen opens in its details mode with no coupon
        // code; other coupons open this coupon's student list and pass on the editable flag.
        tv_total_students.setOnClickListener {
            if (couponType == "Public") {
                val viewHistIntent = Intent(this, CouponStudentSelection::class.java)
                viewHistIntent.putExtra("COUPON_DETAILS_SCREEN", true)
                startActivity(viewHistIntent)
            } else {
                val viewHistIntent = Intent(this, CouponStudentDetails::class.java)
                viewHistIntent.putExtra("PARAM_COUPON_CODE", couponCode)
                viewHistIntent.putExtra("PARAM_IS_EDITABLE", editable)
                startActivity(viewHistIntent)
            }
        }

        // When all courses are assigned, the course screen gets a details-screen marker and the
        // minimum order value; otherwise the coupon's selected courses are listed.
        ll_assignedcourses.setOnClickListener {
            if (courseSelection == "All") {
                val viewHistIntent = Intent(this, CouponCourseDetails::class.java)
                viewHistIntent.putExtra("PARAM_COUPON_TYPE", "COUPON_DETAILS_SCREEN")
                viewHistIntent.putExtra("PARAM_MINIMUM_CART_VALUE", minimumOrderValue)
                startActivity(viewHistIntent)
            } else {
                val viewHistIntent = Intent(this, CouponSelectedCourses::class.java)
                viewHistIntent.putExtra("PARAM_COUPON_CODE", couponCode)
                viewHistIntent.putExtra("PARAM_IS_EDITABLE", editable)
                startActivity(viewHistIntent)
            }
        }

        // The sheet is rebuilt on every tap and prefilled from the value shown on screen; if the
        // coupon is not editable, only a toast is shown.
        ll_minimumOrderValue.setOnClickListener {
            if (editable) {
                showMinOrderSheet(amountText)
                minOrderSheet?.show()
            } else {
                showToast(getString(R.string.coupon_created_by_other_tutor))
            }
        }

        usagePerStudent.setOnClickListener {
            if (editable) {
                showUsagePerStudentSheet(amountText)
                usagePerStudentSheet?.show()
            } else {
                showToast(getString(R.string.coupon_created_by_other_tutor))
            }
        }

        couponUsageLimit.setOnClickListener {
            if (editable) {
                showEditOverallUsageSheet(amountText)
                editOverallUsageSheet?.show()
            } else {
                showToast(getString(R.string.coupon_created_by_other_tutor))
            }
        }

        // Only an inactive coupon can be deleted; an active one gets an explanation dialog, and a
        // tap before the first load, while active is null, is ignored.
        deleteLayout.setOnClickListener {
            active?.let { isActive ->
                if (isActive) {
                    showCannotDeleteDialog()
                } else {
                    showDeleteDialog()
                }
            }
        }

    }

    /**
     * Back, and the toolbar's home button through onOptionsItemSelected, always start
     * CouponListing and finish this screen.
     */
    override fun onBackPressed() {
        val listingIntent = Intent(this, CouponListing::class.java)
        startActivity(listingIntent)
        finish()
    }

    /**
     * Injection has to come before onAttach, because onAttach is called on the injected presenter.
     */
    fun setupPresenter() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * The presenter is detached before the activity's own teardown runs.
     */
    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    fun setupToolbar() {
        val toolbar = toolbar
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.coupon_details)
    }

    /**
     * When an existing instance is reused, both extras are read again and the details are fetched
     * again; a null intent leaves couponCode null and editable false.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        couponCode = intent?.getStringExtra("PARAM_COUPON_CODE")
        editable = intent?.getBooleanExtra("PARAM_IS_EDITABLE", false) ?: false
        presenter.fetchCouponDetails(couponCode)
    }

    /**
     * option_1 exists only after onCreateOptionsMenu has inflated it, and it stays visible only
     * while editable is true.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val editMenu = menu?.findItem(R.id.option_1)
        editMenu?.isVisible = editable
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_single_option, menu)
        val editMenu = menu.findItem(R.id.option_1)
        editMenu.title = getString(R.string.edit)

        return true
    }

    /**
     * The edit item reopens the coupon creation flow in edit mode for the current coupon code.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.option_1 -> {
                val couponEditIntent = Intent(this, CouponCreateDiscountType::class.java)
                couponEditIntent.putExtra("PARAM_EDIT_COUPON", true)
                couponEditIntent.putExtra("PARAM_COUPON_CODE", couponCode)
                startActivity(couponEditIntent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * open = true asks to make the coupon active and open = false asks to make it inactive; the
     * same word is put into the message and, uppercased, into the positive button label.
     */
    fun showActivateDialog(open: Boolean) {
        val titleStatus = if (open) getString(R.string.active_small) else getString(R.string.inactive_small)
        val msg = getString(R.string.sure_to_make_coupon_active_inactive) + " " + couponCode + " " + titleStatus + "?"
        val alertDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this).setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog?.dismiss() }
                .setPositiveButton(getString(R.string.make_active_inactive, titleStatus.uppercase())) { dialog, _ ->
                    presenter.makeCouponActiveInactive(couponCode, open)
                    dialog?.dismiss()
                }
        val alert = alertDialogBuilder.create()
        if (!alert.isShowing) {
            alert.show()
        }
    }

    /**
     * Shown when an active coupon is about to be deleted; its listener does nothing, so the dialog
     * only informs the tutor.
     */
    fun showCannotDeleteDialog() {
        val msg = getString(R.string.cannot_delete_coupon)
        val subMsg = getString(R.string.your_coupon_code_is_active_visible)
        val negativeBtnText = getString(R.string.okay)
        val dialog = ConfirmDialog(this, 1, R.drawable.ic_close_cross_red_circle, msg, subMsg, negativeBtnText, CouponDialogListener(), false, "")
        dialog.setCancelable(false)
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * Both callbacks are empty, so closing the dialog triggers no action.
     */
    class CouponDialogListener : ConfirmDialog.ConfirmationDialogListener {
        override fun onPositiveClick(from: Int) {}
        override fun onNegativeClick(from: Int) {}

    }

    /**
     * The analytics event is logged first, and any exception from it is caught, so the deletion
     * still goes ahead.
     */
    fun showDeleteDialog() {
        val alertDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
            .setMessage(getString(R.string.sure_to_delete_coupon, couponCode))
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog?.dismiss() }
            .setPositiveButton(R.string.delete) { dialog, _ ->
                try {
                    val mapAnalytics = HashMap<String, Any>()
                    mapAnalytics["ACTION"] = "Coupon code delete"
                    mapAnalytics["couponCode"] = couponCode.toString()
                    AnalyticsHelper2.logEvent(this, mapAnalytics)

                } catch (e:Exception) {
                    // analytics failures must not block the deletion
                }
                // CouponListing is started right after deleteCoupon in the same click handler, and
                // this activity is not finished here.
                presenter.deleteCoupon(couponCode)
                val couponDeleteIntent = Intent(this, CouponListing::class.java)
                startActivity(couponDeleteIntent)
                dialog?.dismiss()
            }
        val alert = alertDialogBuilder.create()
        if (!alert.isShowing) {
            alert.show()
        }
    }

    /**
     * When isActive is true, the response is read as a delete result from data.success; otherwise
     * it is read as an activation change from data.result and the active argument. A null response
     * or null data on either path ends in the generic error.
     */
    override fun onStatusUpdated(response: CouponApiResponse?, isActive: Boolean?, active: Boolean) {
        var dataFound = false
        if (isActive == true) {
            response?.data?.let {
                val result = it.success
                if (result != null) {
                    if (result) {
                        showToast(getString(R.string.coupon_code_deleted))
                        presenter.fetchCouponDetails(couponCode)
                    } else {
                        showError(R.string.something_went_wrong)
                    }
                    // Set whenever success is non-null, even when it is false, so a failed delete
                    // shows the error only once rather than twice.
                    dataFound = true
                }
            }
            if (!dataFound) {
                showError(R.string.something_went_wrong)
            }
        } else {
            response?.data?.let {
                if (it.result != null) {
                    if (active) {
                        showToast(getString(R.string.coupon_activated))
                    } else {
                        showToast(getString(R.string.coupon_inactivated))
                    }
                    presenter.fetchCouponDetails(couponCode)
                    dataFound = true
                }
            }
            if (!dataFound) {
                showError(R.string.something_went_wrong)
            }
        }

    }

    /**
     * A null response leaves the screen unchanged. When data is null, every text gets null,
     * courseSelection becomes "Few" and couponType becomes "Public", because null.toString() gives
     * "null", which does not match "Private".
     */
    override fun onCouponDetailsLoaded(response: CouponDetailsResponse?) {
        if (response != null) {
            response.data.let {
                amountText = it?.amountLabel
                // The exhausted banner is shown only when usageExhaustedInfo is present, with its
                // message and color and black as the fallback; otherwise the banner is hidden.
                it?.usageExhaustedInfo?.let { usageExhaustedInfo ->
                    usageExhaustedLayout.visibility = View.VISIBLE
                    usageExhaustedLayout.text = usageExhaustedInfo.message
                    ImageLoader.setTextColors(usageExhaustedLayout, usageExhaustedInfo.color, "#000000")
                } ?: kotlin.run {
                    usageExhaustedLayout.visibility = View.GONE
                }
                if (it != null) {
                    couponAmount = it.couponAmount
                }
                it?.createdBy?.let { obj ->
                    createdBy = obj
                }
                couponCreatedBy.text = it?.creatorName
                amountLabel.text = it?.amountLabel
                studentType.text = it?.couponType?.name
                ImageLoader.setTextColors(studentType, it?.couponType?.colorHex, "#99000000")
                couponStatus.text = it?.couponStatus?.name
                // The status pill is tinted with the server's colorHex, or with a fixed fallback
                // color when none is sent.
                it?.couponStatus?.colorHex?.let { colorHex ->
                    ImageLoader.setDrawableColor(llLabel_couponStatus.background, Color.parseColor(colorHex))
                } ?: ImageLoader.setDrawableColor(llLabel_couponStatus.background, Color.parseColor("#52B062"))
                couponName.text = it?.couponName

                titleCouponCode.text = it?.couponCode?.label + " : "
                couponCodeText.text = it?.couponCode?.code

                // The status name is matched against localized string resources. A name that
                // matches none of them leaves all four flags false, and then none of the
                // visibility blocks below runs.
                active =
                    it?.couponStatus?.name == getString(R.string.active_caps)
                expiredOrExhausted =
                    it?.couponStatus?.name == getString(R.string.expired_caps) || it?.couponStatus?.name == getString(R.string.exhausted_caps)
                comingSoon =
                    it?.couponStatus?.name == getString(R.string.coming_soon_caps)
                inactive =
                    it?.couponStatus?.name == getString(R.string.inactive_caps)
                // Index 2 of counts is the assigned-courses entry. Only "All" or "ALL" gives
                // "All", so "all", "3" or a missing entry each give "Few".
                courseSelection = if (it?.counts?.get(2)?.value != "All" && it?.counts?.get(2)?.value != "ALL") "Few" else "All"
                // The match with "Private" ignores case, so "PRIVATE" gives "Private", while any
                // other name or null gives "Public".
                couponType = if (it?.couponType?.name.toString().equals("Private", true)) "Private" else "Public"

                // Expired, exhausted and coming-soon coupons cannot be toggled or shared, and the
                // delete control is shown only to a tutor who may edit.
                if (expiredOrExhausted == true) {
                    if (editable) deleteLayout.visibility = View.VISIBLE else deleteLayout.visibility = View.GONE
                    ll_makeInactive.visibility = View.GONE
                    ll_shareWhatsapp.visibility = View.GONE
                    bottom_shareWhatsapp.visibility = View.GONE
                    ll_shareCoupon.visibility = View.GONE
                }
                if (comingSoon == true) {
                    if (editable) deleteLayout.visibility = View.VISIBLE else deleteLayout.visibility = View.GONE
                    ll_makeInactive.visibility = View.GONE
                    ll_shareWhatsapp.visibility = View.GONE
                    bottom_shareWhatsapp.visibility = View.GONE
                    ll_shareCoupon.visibility = View.GONE
                }
                // Active coupons can be shared; an editor also gets the make-inactive icon and
                // label together with the delete control.
                if (active == true) {
                    if (editable) {
                        val makeInactive = ErrorLogger.getDrawable(R.drawable.make_inactive, this)
                        ll_makeInactive.visibility = View.VISIBLE
                        iv_makeinactive.background = makeInactive
                        makeinactive_button.text = getString(R.string.make_inactive)
                        deleteLayout.visibility = View.VISIBLE
                    } else {
                        deleteLayout.visibility = View.GONE
                        ll_makeInactive.visibility = View.GONE
                    }
                    ll_shareWhatsapp.visibility = View.VISIBLE
                    bottom_shareWhatsapp.visibility = View.VISIBLE
                }
                // Inactive coupons cannot be shared; an editor gets the make-active icon and label
                // together with delete.
                if (inactive == true) {
                    if (editable) {
                        val makeActive = ErrorLogger.getDrawable(R.drawable.make_active, this)
                        ll_makeInactive.visibility = View.VISIBLE
                        iv_makeinactive.background = makeActive
                        // Both the icon and the button text change between active and inactive.
                        makeinactive_button.text = getString(R.string.make_active)
                        deleteLayout.visibility = View.VISIBLE
                    } else {
                        ll_makeInactive.visibility = View.GONE
                        deleteLayout.visibility = View.GONE
                    }
                    ll_shareWhatsapp.visibility = View.GONE
                    bottom_shareWhatsapp.visibility = View.GONE
                    ll_shareCoupon.visibility = View.GONE
                }

                // Dates arrive as epoch-millisecond strings. An end date of "-1" is shown as
                // unlimited instead of being formatted, and a null date gives null text.
                startDateTime.text = formatDate(it?.startDate)
                val endDate = it?.endDate
                if (endDate == "-1") endDateTime.text = getString(R.string.unlimited) else endDateTime.text = formatDate(it?.endDate)
                // The positions in counts are fixed: 0 usage till date, 1 total students, 2
                // assigned courses, 3 minimum order value, 4 coupon usage limit and 5 usage per
                // student. The sheets and validators later read these displayed values back as
                // text.
                it?.counts.let { counts ->
                    usageTillDateText.text = counts?.get(0)?.label
                    numberUsageTillDate.text = counts?.get(0)?.value

                    totalStudentsText.text = counts?.get(1)?.label
                    number_totalStudents.text = counts?.get(1)?.value

                    assignedCoursesText.text = counts?.get(2)?.label
                    number_assignedcourses.text = counts?.get(2)?.value

                    minimumOrderValue = counts?.get(3)?.value
                    minOrderValueText.text = counts?.get(3)?.label
                    number_minimumOrderValue.text = counts?.get(3)?.value

                    couponUsageLimitText.text = counts?.get(4)?.label
                    number_couponUsageLimit.text = counts?.get(4)?.value

                    usagePerStudentText.text = counts?.get(5)?.label
                    number_usagePerStudent.text = counts?.get(5)?.value
                }


            }
        }
    }

    /**
     * Formats in the device's default locale and time zone, giving text shaped like "Mar 07, 09:15
     * PM" in an English locale.
     */
    fun formatDateTime(timestamp: Long): String {
        val date = Date(timestamp)
        val formatter = SimpleDateFormat("MMM dd, hh:mm aa", Locale.getDefault())
        return formatter.format(date)
    }

    /**
     * Null input gives null; otherwise the string is parsed as a Long number of milliseconds.
     */
    fun formatDate(date: String?): String? {
        return date?.let { formatDateTime(it.toLong()) }
    }

    /**
     * Sets the peek height to the display height, so the sheet opens at full height without
     * animation.
     */
    fun showEditOverallUsageSheet(string: String?) {
        editOverallUsageSheet = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.coupon_bottomsheet_editoverallusage, null)
        editOverallUsageSheet?.setContentView(sheetView)
        editOverallUsageSheet?.behavior?.apply {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            setPeekHeight(metrics.heightPixels, false)
        }

        val tvCross = sheetView.findViewById<ImageView>(R.id.tvCross)
        val tvSave = sheetView.findViewById<Button>(R.id.tvSave)
        val value = sheetView.findViewById<EditText>(R.id.value)
        val amount = sheetView.findViewById<TextView>(R.id.amount)
        val couponCode = sheetView.findViewById<TextView>(R.id.couponCode)
        val checkbox = sheetView.findViewById<CheckBox>(R.id.unlimitedCheckbox)
        val tvUnlimited = sheetView.findViewById<TextView>(R.id.tvUnlimited)

        // A current limit shown as "no limit" (in any case) starts with the field disabled,
        // showing the unlimited text, and the box checked. The box is checked before its listener
        // is attached, so this setup does not fire the listener.
        if (number_couponUsageLimit.text.toString().equals(getString(R.string.no_limit), true)) {
            value.setText(getString(R.string.unlimited))
            disableView(value)
            checkbox.isChecked = true
        } else {
            value.setText(number_couponUsageLimit.text.toString())
            enableView(value)
        }
        value.setSelection(value.text.length)

        // Tapping the label flips the checkbox, which then runs the change listener below.
        tvUnlimited.setOnClickListener {
            checkbox.isChecked = !checkbox.isChecked
        }

        // Unchecking clears the field so that a number can be typed in; checking puts the
        // unlimited text back and locks the field.
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                value.setText(getString(R.string.unlimited))
                disableView(value)
            } else {
                value.setText("")
                enableView(value)
            }
        }

        amount.text = string
        couponCode.text = this@CouponDetails.couponCode

        // A checked box sends -1 for an unlimited overall usage. Otherwise the typed number must
        // not be blank and must pass validateUsagePerStudent. The sheet stays open until
        // onUpdateResult dismisses it.
        tvSave.setOnClickListener {
            if (!checkbox.isChecked) {
                if (value.text.toString().trim() != "") {
                    if (validateUsagePerStudent(value.text.toString().toInt())) {
                        presenter.updateOverallUsage(this.couponCode, value.text.toString().toInt())
                    }
                } else {
                    showToast(getString(R.string.coupon_usage_minit_should_not_empty))
                }
            } else {
                presenter.updateOverallUsage(this.couponCode, -1)
            }

        }

        tvCross.setOnClickListener {
            editOverallUsageSheet?.dismiss()
        }
    }

    /**
     * All four flags are set so that the field can take focus and input again after disableView.
     */
    fun enableView(view: View) {
        view.isEnabled = true
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.isClickable = true
    }

    /**
     * Checks a new per-student value against the overall limit shown on screen. Zero is rejected,
     * and any other value passes when the overall limit is "no limit". For example, with an
     * overall limit of 10, a value of 12 shows an error while 10 passes.
     */
    fun validateUsageLimit(value: Int): Boolean {
        if (value == 0) {
            showToast(getString(R.string.usqage_should_not_0))
            return false
        }
        if (number_couponUsageLimit.text.toString().trim().equals(getString(R.string.no_limit), true)) {
            return true
        }
        if (number_couponUsageLimit.text.toString().toInt() < value) {
            showError(R.string.usage_per_student_should_not_be_greater_than_coupon_usage)
            return false
        }

        return true
    }

    /**
     * Checks a new overall limit against the per-student value shown on screen. If per-student is
     * "no limit", every finite value is rejected, 0 included, because that check runs first. With
     * a per-student value of 3, an overall limit of 2 fails and 3 passes.
     */
    fun validateUsagePerStudent(value: Int): Boolean {
        if (number_usagePerStudent.text.toString().trim().equals(getString(R.string.no_limit), true)) {
            showToast(getString(R.string.coupon_usage_limit_not_be_lesser_than_usage_per_student))
            return false
        }
        if (value == 0) {
            showToast(getString(R.string.coupon_usage_not_be_0))
            return false
        }
        if (number_usagePerStudent.text.toString().toInt() > value) {
            showError(R.string.coupon_usage_limit_not_be_lesser_than_usage_per_student)
            return false
        }
        return true
    }

    /**
     * Clears all four flags so that the field can neither take focus nor be typed into while
     * unlimited is checked.
     */
    fun disableView(view: View) {
        view.isEnabled = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isClickable = false
    }

    /**
     * Only zero is rejected here; any other parsed integer passes.
     */
    fun validateMinOrderValue(value: Int): Boolean {
        if (value == 0) {
            showToast(getString(R.string.min_order_value_not_0))
            return false
        }

        return true
    }

    /**
     * Unlike the other two sheets, this one has no unlimited option, and it is prefilled with the
     * minimum order value shown on screen.
     */
    fun showMinOrderSheet(string: String?) {
        minOrderSheet = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.coupon_botomsheet_edit_minimumordervalue, null)
        minOrderSheet?.setContentView(sheetView)
        minOrderSheet?.behavior?.apply {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            setPeekHeight(metrics.heightPixels, false)
        }

        val tvCross = sheetView.findViewById<ImageView>(R.id.tvCross)
        val tvSave = sheetView.findViewById<Button>(R.id.tvSave)
        val value = sheetView.findViewById<EditText>(R.id.value)
        val amount = sheetView.findViewById<TextView>(R.id.amount)
        val couponCode = sheetView.findViewById<TextView>(R.id.couponCode)

        amount.text = string
        couponCode.text = this@CouponDetails.couponCode
        value.setText(number_minimumOrderValue.text.toString())
        value.setSelection(value.text.length)

        // The text is parsed as an Int for validation and then sent as a Float, so "250" passes
        // the check and 250.0 is sent, while "0" only shows a toast.
        tvSave.setOnClickListener {
            if (!value.text.toString().isBlank()) {
                if (validateMinOrderValue(value.text.toString().toInt())) {
                    presenter.updateMinOrderValue(this.couponCode, value.text.toString().toFloat())
                }
            } else {
                showToast(getString(R.string.min_order_value_not_be_empty))
            }

        }

        tvCross.setOnClickListener {
            minOrderSheet?.dismiss()
        }
    }

    /**
     * The per-student sheet mirrors the overall-usage sheet, and its save rules depend on the
     * overall limit shown on screen.
     */
    fun showUsagePerStudentSheet(string: String?) {
        usagePerStudentSheet = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.coupon_botomsheet_edit_usageperstudent, null)
        usagePerStudentSheet?.setContentView(sheetView)
        usagePerStudentSheet?.behavior?.apply {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            setPeekHeight(metrics.heightPixels, false)
        }

        val tvCross = sheetView.findViewById<ImageView>(R.id.tvCross)
        val tvSave = sheetView.findViewById<Button>(R.id.tvSave)
        val value = sheetView.findViewById<EditText>(R.id.value)
        val amount = sheetView.findViewById<TextView>(R.id.amount)
        val couponCode = sheetView.findViewById<TextView>(R.id.couponCode)
        val checkbox = sheetView.findViewById<CheckBox>(R.id.unlimitedCheckbox)
        val tvUnlimited = sheetView.findViewById<TextView>(R.id.tvUnlimited)

        amount.text = string
        couponCode.text = this@CouponDetails.couponCode

        if (number_usagePerStudent.text.toString().equals(getString(R.string.no_limit), true)) {
            value.setText(getString(R.string.unlimited))
            disableView(value)
            checkbox.isChecked = true
        } else {
            value.setText(number_usagePerStudent.text.toString())
            enableView(value)
        }

        tvUnlimited.setOnClickListener {
            checkbox.isChecked = !checkbox.isChecked
        }
        value.setSelection(value.text.length)

        checkbox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                value.setText(getString(R.string.unlimited))
                disableView(value)
            } else {
                value.setText("")
                enableView(value)
            }
        }

        // An unchecked box requires a number that passes validateUsageLimit. A checked box sends
        // -1 only when the overall limit is also "no limit"; otherwise a toast is shown, because
        // an unlimited per-student value cannot fit under a finite total.
        tvSave.setOnClickListener {
            if (!checkbox.isChecked) {
                if (value.text.toString().trim() != "") {
                    if  (validateUsageLimit(value.text.toString().toInt())) {
                        presenter.updatePerStudentUsage(this.couponCode, value.text.toString().toInt())
                    }
                } else {
                    showToast(getString(R.string.usage_per_student_should_not_empty))
                }
            } else {
                if (number_couponUsageLimit.text.toString().trim().equals(getString(R.string.no_limit), true)) {
                    presenter.updatePerStudentUsage(this.couponCode, -1)
                } else {
                    showToast(getString(R.string.usage_per_student_should_not_be_greater_than_coupon_usage))
                }
            }
        }

        tvCross.setOnClickListener {
            usagePerStudentSheet?.dismiss()
        }
    }

    /**
     * A non-null result closes the sheet that matches updatedType and shows its toast. The details
     * are then fetched again so that the displayed counts read by the validators are current. An
     * unknown type still triggers the fetch but closes no sheet.
     */
    override fun onUpdateResult(response: CouponApiResponse?, updatedType: Int) {
        var dataFound = false
        response?.data?.let {
            if (it.result != null) {
                when (updatedType) {
                    MINIMUM_ORDER_VALUE -> {
                        minOrderSheet?.dismiss()
                        showToast(getString(R.string.min_order_value_updated))
                    }
                    COUPON_USAGE_LIMIT -> {
                        editOverallUsageSheet?.dismiss()
                        showToast(getString(R.string.coupon_usage_limit_updated))
                    }
                    USAGE_PER_STUDENT -> {
                        usagePerStudentSheet?.dismiss()
                        showToast(getString(R.string.usage_per_student_updated))
                    }
                }
                presenter.fetchCouponDetails(couponCode)
                dataFound = true
            }
        }
        // A null response, null data or a null result shows the generic error and leaves the open
        // sheet in place, so the tutor can try again.
        if (!dataFound) {
            showError(R.string.something_went_wrong)
        }
    }
}
