/*
 * Collects the discount settings of a coupon: flat amount or percentage, an optional cap, a
 * minimum order value and a validity window. It then hands them to CreateCoupon as JSON. A shared
 * text watcher redraws the currency and percent symbols and calls updateSubmitButton, which sets
 * validationState. The submit button's click handler reads that state and either flags empty or
 * zero fields or checks the end against the start and moves on. Start and end come from a date
 * picker followed by a time picker and are kept as epoch millis, where endTimeMillis 0 means no
 * end. In edit mode the presenter loads the coupon, populateCouponData fills and locks the fields,
 * and percentage values are checked by the presenter before buildCouponModel serializes the form.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Toast

import androidx.core.content.ContextCompat

import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon
import com.google.android.material.bottomsheet.BottomSheetDialog

import app.core.main.ui.common.dialogs.datetime.DatePickerFragment as DatePickerDialogFragment
import app.core.main.ui.common.dialogs.datetime.TimePickerFragment
import app.core.main.ui.tutor.coupon.discounttype.CouponDiscountTypePresenter
import app.core.main.ui.tutor.coupon.discounttype.CouponDiscountTypeView
import app.ui.date.DateUtils2 as DateTimeUtils
import app.ui.date.ImageLoader

import com.google.gson.Gson as f_2

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import javax.inject.Inject

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.coupon_create0step.*

class CouponCreateDiscountType : BaseActivity(), CouponDiscountTypeView {

    // Injected in initDependencies; onCreate must call that before anything touches the presenter,
    // including the currency lookups in the text watcher.
    @Inject
    lateinit var presenter: CouponDiscountTypePresenter<CouponDiscountTypeView>

    // One injected instance is reused for every start-date pick, so showStartDatePicker sets its
    // title, date, minimum and listener again on each call.
    @Inject
    lateinit var datePickerDialogFragment: DatePickerDialogFragment

    private var validationState = 0 /* 1 while the form is incomplete or invalid, 2 once it can be submitted */
    private var formattedStartDate: String? = null
    private var formattedEndDate: String? = null
    // Calendar of the chosen start; showEndDatePicker opens on its date and the end time picker
    // starts one minute after it. The mode setters, onStartTimeSet and populateCouponData replace
    // the object rather than changing it.
    private var startCalendar = Calendar.getInstance()
    // Start instant in epoch millis, sent as the coupon start and used as the end picker's
    // earliest date; setupDateTimePickers sets it to now.
    private var startTimeMillis: Long = 0
    // 0 means no end has been picked or the coupon is unlimited; buildCouponModel sends 0 as "-1",
    // and the click handler rejects any value not after startTimeMillis unless the end field reads
    // Unlimited.
    private var endTimeMillis: Long = 0
    // Copied into the model by buildCouponModel; only populateCouponData changes it, from the
    // loaded coupon, with true as the default.
    private var isActive = true
    private var dateFormat: SimpleDateFormat? = null
    // Built again from scratch on each buildCouponModel call.
    private var couponCreateModel: CouponCreateModel? = null
    private var startDatePicked = false

    // Built once in setupApplyDialog; the minimum-order info icon shows it, and its apply button
    // dismisses it.
    private var bottomSheetDialog: BottomSheetDialog? = null
    // Gson instance that turns the coupon model and the loaded coupon into the JSON strings put in
    // the intent.
    private val couponSerializer: f_2 = f_2()

    // One watcher serves five fields. onTextChanged picks the field whose text has the same hash
    // code as the changed text, and afterTextChanged recomputes the submit state whichever field
    // changed.
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            // Discount amount: a non-blank value clears the hint and shows the currency symbol in
            // flat mode or the percent symbol in percentage mode; blank text restores the mode's
            // hint and hides both symbols. Every branch hides the error, so typing clears an error
            // left by a submit.
            if (discountAmount.text.hashCode() == charSequence.hashCode()) {
                if (!charSequence.isBlank() && flatDiscount.isChecked) {
                    discountAmount.hint = ""
                    discountAmountSymbol.text = presenter.getDataManager().getCurrencySymbol()
                    discountAmountSymbol.visibility = View.VISIBLE
                    percentageiscountAmountSymbol.visibility = View.GONE
                    discountAmountError.visibility = View.GONE
                } else if (!charSequence.isBlank() && percentageDisc.isChecked) {
                    discountAmount.hint = ""
                    percentageiscountAmountSymbol.visibility = View.VISIBLE
                    discountAmountSymbol.visibility = View.GONE
                    discountAmountError.visibility = View.GONE
                } else {
                    if (flatDiscount.isChecked) {
                        discountAmount.hint = getString(R.string.enter_discount_amount)
                    } else {
                        discountAmount.hint = getString(R.string.enter_percent_discount_amount)
                    }
                    percentageiscountAmountSymbol.visibility = View.GONE
                    discountAmountSymbol.visibility = View.GONE
                    discountAmountError.visibility = View.GONE
                }
            } else if (maximumDiscountUpto.text.hashCode() == charSequence.hashCode()) {
                if (!charSequence.isBlank()) {
                    maximumDiscountUptoSymbol.text = presenter.getDataManager().getCurrencySymbol()
                    maximumDiscountUptoSymbol.visibility = View.VISIBLE
                    maximumDiscountUptoError.visibility = View.GONE
                } else {
                    maximumDiscountUptoSymbol.visibility = View.GONE
                    maximumDiscountUptoError.visibility = View.GONE
                }
            } else if (minOrderValue.text.hashCode() == charSequence.hashCode()) {
                if (!charSequence.isBlank()) {
                    minOrderValueSymbol.text = presenter.getDataManager().getCurrencySymbol()
                    minOrderValueSymbol.visibility = View.VISIBLE
                    minOrderValueError.visibility = View.GONE
                } else {
                    minOrderValueSymbol.visibility = View.GONE
                    minOrderValueError.visibility = View.GONE
                }
            }
        }

        override fun afterTextChanged(editable: Editable) {
            // This runs after every change, including setText and clear calls from code, so the
            // button state follows the mode setters and populateCouponData as well.
            updateSubmitButton()
        }
    }
    // Kept in a field so populateCouponData can detach it while ticking the box and attach it
    // again afterwards.
    private var unlimitedCheckListener: CompoundButton.OnCheckedChangeListener? = null

    // This screen can be used for both create and edit mode
    private var isEditMode = false
    // The loaded coupon, set by populateCouponData and sent as JSON to the next screen in edit
    // mode.
    private var existingCoupon: CouponListModel? = null

    override fun onBackPressed() {
        // When this screen is the only one in the task, back opens LoginLandingActivity and closes
        // this one instead of leaving the app.
        if (isTaskRoot) {
            startActivity(Intent(this, LoginLandingActivity::class.java))
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_create0step)
        // Must come first among the setup calls: it injects the presenter and the date picker and
        // attaches this view, and the later steps and callbacks use them.
        initDependencies()
        setupToolbar()

        // The intent chooses edit mode; the coupon details are requested from the presenter and
        // come back through onCouponLoaded, which fills the form.
        isEditMode = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)
        if (isEditMode) {
            supportActionBar?.title = getString(R.string.edit_coupon_code)
            presenter.fetchCouponDetails(intent.getStringExtra("PARAM_COUPON_CODE") ?: "")
        }

        // Initialize dialogs and other components
        setupApplyDialog()
        initDateFormat()
        // Puts the current time in the start field and into startTimeMillis, so a new coupon
        // starts now unless another start is picked.
        setupDateTimePickers()

        // Set up text watchers
        startDateTime.addTextChangedListener(textWatcher)
        endDateTime.addTextChangedListener(textWatcher)
        minOrderValue.addTextChangedListener(textWatcher)
        discountAmount.addTextChangedListener(textWatcher)
        maximumDiscountUpto.addTextChangedListener(textWatcher)
        // Sets validationState before any click is possible.
        updateSubmitButton()

        // Default state
        percent_layout.visibility = View.GONE
        // The screen starts in flat mode, with the percentage layout hidden and up to 9 digits
        // allowed for the discount.
        setDiscountLengthFilter(true)

        flatDiscount.setOnClickListener { setFlatDiscountMode() }
        percentageDisc.setOnClickListener { setPercentageDiscountMode() }
        ivMinimumOrderInfo.setOnClickListener { bottomSheetDialog?.show() }
        // Tapping anywhere on the discount row focuses the amount field and asks for the soft
        // keyboard.
        discountLL.setOnClickListener {
            discountAmount.requestFocus()
            val keyboard = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            keyboard.showSoftInput(discountAmount, 1)
        }

        // Ticking unlimited disables the end picker icon, writes the Unlimited text and sets
        // endTimeMillis to 0, which buildCouponModel sends as "-1". Unticking clears the end text,
        // so a new end must be picked.
        unlimitedCheckListener = CompoundButton.OnCheckedChangeListener { _, check ->
            if (check) {
                ivEndDateTimePicker.isEnabled = false
                endDateTime.setText(getString(R.string.unlimited))
                Toast.makeText(
                    this@CouponCreateDiscountType,
                    getString(R.string.validity_set_lifetime),
                    Toast.LENGTH_SHORT
                ).show()
                endTimeMillis = 0
            } else {
                ivEndDateTimePicker.isEnabled = true
                endDateTime.setText("")
            }
            endDateTimeError.visibility = View.GONE
        }


        checkbox1.setOnCheckedChangeListener(unlimitedCheckListener)

        // The label toggles the checkbox, which runs the same listener as a direct tap.
        tv_checkbox.setOnClickListener { checkbox1.isChecked = !checkbox1.isChecked }

        // In state 1 the handler only shows per-field errors and a toast; in any other state it
        // checks the end against the start and moves on.
        button.setOnClickListener {
            //screen controls
            if (validationState == 1) {
                // An empty discount gets the required message and a zero one gets its own, e.g.
                // "0" and "00" both parse to 0.
                if (discountAmount.text.toString().trim().isEmpty()) {
                    discountAmountError.visibility = View.VISIBLE
                    discountAmountError.text = getString(R.string.field_required)

                } else if ((discountAmount.text.toString().trim().isNotEmpty()) && discountAmount.text.toString()
                        .toInt() == 0
                ) {
                    discountAmountError.visibility = View.VISIBLE
                    discountAmountError.text = getString(R.string.discount_should_greater_than_0)

                } else {
                    discountAmountError.visibility = View.GONE
                }
                // The cap and the minimum order are optional: they only show an error when filled
                // with 0. The two date fields only show or hide their fixed error views.
                if ((maximumDiscountUpto.text.toString().trim().isNotEmpty()) && (maximumDiscountUpto.text.toString()
                        .toInt() == 0)
                ) {

                    maximumDiscountUptoError.visibility = View.VISIBLE
                    maximumDiscountUptoError.text =
                        getString(R.string.max_discount_should_greater_than_0)
                } else {
                    maximumDiscountUptoError.visibility = View.GONE
                }
                if (startDateTime.text.toString().trim().isEmpty()) {
                    startDateTimeError.visibility = View.VISIBLE
                } else {
                    startDateTimeError.visibility = View.GONE
                }
                if (endDateTime.text.toString().trim().isEmpty()) {
                    endDateTimeError.visibility = View.VISIBLE
                } else {
                    endDateTimeError.visibility = View.GONE
                }
                if ((minOrderValue.text.toString().trim().isNotEmpty()) && (minOrderValue.text.toString()
                        .toInt() == 0)
                ) {

                    minOrderValueError.visibility = View.VISIBLE
                    minOrderValueError.text = getString(R.string.minimum_order_should_be_greater_0)
                } else {
                    minOrderValueError.visibility = View.GONE
                }
                showToast(getString(R.string.enter_all_compulsory_fields))

            } else {
                //Business Logic
                var validate = true
                // A fixed end must be strictly later than the start, e.g. a start and an end both
                // at 1,000,000 millis fail. An Unlimited end skips this check.
                if (!(endDateTime.text.toString()
                        .equals(getString(R.string.unlimited), ignoreCase = true)) && endTimeMillis <= startTimeMillis
                ) {
                    showError(getString(R.string.end_time_should_be_after_start_time))
                    validate = false
                }
                // When the check passes, all error views are hidden. Flat coupons go straight to
                // the next screen, while percentage values are first checked by the presenter,
                // whose answer comes back in onPercentAmountValidated.
                if (validate) {
                    discountAmountError.visibility = View.GONE
                    maximumDiscountUptoError.visibility = View.GONE
                    startDateTimeError.visibility = View.GONE
                    endDateTimeError.visibility = View.GONE
                    minOrderValueError.visibility = View.GONE

                    if (flatDiscount.isChecked) {
                        openCreateCoupon()
                    } else {
                        presenter.validatePercentAmount(discountAmount.text.toString().toInt())
                    }
                }
            }
        }
    }

    // A null at any level of the response shows the generic error instead of filling the form.
    override fun onCouponLoaded(couponData: CouponBaseModel?) {
        val couponList = couponData?.getData()
        val coupon = couponList?.getCoupon()
        if (coupon != null) populateCouponData(coupon) else showMessage(R.string.something_went_wrong)
    }

    // true opens the next screen, false shows the invalid-percent error, and null shows the
    // generic error.
    override fun onPercentAmountValidated(percent_valid: Boolean?) {
        if (percent_valid != null) {
            if (percent_valid) {
                openCreateCoupon()
            } else {
                showError(getString(R.string.invalid_percent_amount))
            }
        } else {
            showMessage(R.string.something_went_wrong)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    // Switches to flat mode and resets the form: amount, cap and end are cleared, unlimited is
    // unticked, the minimum order becomes 1 and the start goes back to now. populateCouponData
    // relies on this reset running before it writes the loaded values.
    private fun setFlatDiscountMode() {
        setDiscountLengthFilter(true)
        typeOfDiscount.text = getString(R.string.flat_discount_amount)
        percent_layout.visibility = View.GONE
        discountAmount.text.clear()
        discountAmount.hint = getString(R.string.enter_discount_amount)
        discountAmountError.visibility = View.GONE

        maximumDiscountUpto.text.clear()
        maximumDiscountUptoError.visibility = View.GONE

        endDateTime.text.clear()
        // If the box was ticked, unticking runs unlimitedCheckListener, which clears the end text
        // again and re-enables the end picker icon.
        checkbox1.isChecked = false
        endDateTimeError.visibility = View.GONE

        minOrderValue.setText("1")
        // Puts the cursor after the single digit of "1".
        minOrderValue.setSelection(1)
        minOrderValue.clearFocus()
        minOrderValueError.visibility = View.GONE

        startDateTime.setText(
            DateTimeUtils.formatDateTime(Calendar.getInstance().time.time)
        )
        startCalendar = Calendar.getInstance()
        startTimeMillis = startCalendar.timeInMillis

    }

    // The same reset as setFlatDiscountMode, but with the percentage layout shown, the percent
    // hint and a two-digit limit.
    private fun setPercentageDiscountMode() {
        setDiscountLengthFilter(false)
        percent_layout.visibility = View.VISIBLE
        typeOfDiscount.text = getString(R.string.discount_percent)


        discountAmount.text.clear()
        discountAmount.hint = getString(R.string.enter_discount_percent)
        discountAmountError.visibility = View.GONE

        maximumDiscountUpto.text.clear()
        maximumDiscountUptoError.visibility = View.GONE

        endDateTime.text.clear()
        checkbox1.isChecked = false
        endDateTimeError.visibility = View.GONE

        minOrderValue.setText("1")
        minOrderValue.setSelection(1)
        minOrderValue.clearFocus()
        minOrderValueError.visibility = View.GONE

        startDateTime.setText(
            DateTimeUtils.formatDateTime(Calendar.getInstance().time.time)
        )
        startCalendar = Calendar.getInstance()
        startTimeMillis = startCalendar.timeInMillis


    }

    // Flattens the form with buildCouponModel and sends it as JSON with the edit flag. In edit
    // mode it also sends the loaded coupon as JSON under the coupon-code key. It then starts
    // CreateCoupon without finishing this screen.
    fun openCreateCoupon() {
        val intent = Intent(this, CreateCoupon::class.java)
        val couponCreateModel: CouponCreateModel = buildCouponModel()
        intent.putExtra("PARAM_COUPON_BUNDLE", couponSerializer.toJson(couponCreateModel))
        intent.putExtra("PARAM_EDIT_COUPON", isEditMode)
        if (isEditMode) {
            intent.putExtra("PARAM_COUPON_CODE", couponSerializer.toJson(existingCoupon))
        }
        startActivity(intent)
    }

    // Flat amounts take up to 9 characters, so even 999999999 fits in an Int for the toInt calls;
    // percentages take 2, which caps them at 99.
    fun setDiscountLengthFilter(isFlat: Boolean) {
        when {
            isFlat -> discountAmount.filters = arrayOf(InputFilter.LengthFilter(9))
            else -> discountAmount.filters = arrayOf(InputFilter.LengthFilter(2))
        }
    }

    // Uses the pattern from DateTimeUtils with the device locale; it formats formattedStartDate
    // and formattedEndDate.
    private fun initDateFormat() {
        dateFormat = SimpleDateFormat(DateTimeUtils.DATE_TIME_PATTERN, Locale.getDefault())
    }

    private fun setupDateTimePickers() {
        startDateTime.setText(
            DateTimeUtils.formatDateTime(Calendar.getInstance().time.time)
        )
        startTimeMillis = System.currentTimeMillis()

        // The end field and its icon open the picker only while unlimited is unticked.
        endDateTime.setOnClickListener {
            if (!checkbox1.isChecked) {
                showEndDatePicker()
            }
        }

        ivEndDateTimePicker.setOnClickListener {
            if (!checkbox1.isChecked) {
                showEndDatePicker()
            }
        }

        // Both start controls open the same start picker.
        startDateTime.setOnClickListener {
            startDatePicked = true
            showStartDatePicker()
        }

        ivStartDateTimePicker.setOnClickListener {
            startDatePicked = true
            showStartDatePicker()
        }

    }

    // Inflates the info sheet once; its apply button only dismisses it.
    private fun setupApplyDialog() {
        bottomSheetDialog = BottomSheetDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.coupon_bottom_create0, null)
        val tv_apply = dialogView.findViewById<Button>(co.valmera.mark.R.id.tv_apply)
        tv_apply.setOnClickListener { bottomSheetDialog?.dismiss() }
        bottomSheetDialog?.setContentView(dialogView)
    }

    private fun initDependencies() {
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    override fun onDestroy() {
        // Pairs with the onAttach call in initDependencies.
        presenter.onDetach()
        super.onDestroy()
    }

    private fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.create_coupon_code)
    }

    // Despite the parameter name, the calendar passed in is the new end calendar from
    // showEndDatePicker. Only its date is set here before the end time picker opens.
    private fun onEndDateSet(startCalendar: Calendar, year: Int, month: Int, day: Int) {
        startCalendar.set(Calendar.YEAR, year)
        startCalendar.set(Calendar.MONTH, month)
        startCalendar.set(Calendar.DAY_OF_MONTH, day)
        formattedEndDate = dateFormat?.format(startCalendar.time)
        showTimePicker(false, startCalendar)
    }

    private fun onEndTimeSet(startCalendar: Calendar,selectedCalendar: Calendar, setStartTime: Boolean, hourOfDay: Int, minute: Int) {
        // The presenter compares the chosen hour and minute on the end date with the start
        // calendar. When it reports the end is earlier, a toast is shown and the end time picker
        // opens again.
        if (presenter.isEndTimeBeforeStart(selectedCalendar, startCalendar, hourOfDay, minute)) {
            showToast(getString(R.string.end_time_should_after_start))
            showTimePicker(setStartTime, selectedCalendar)
        }

        // Only the hour and minute are overwritten, so seconds and milliseconds keep whatever the
        // calendar held when it was created.
        selectedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        selectedCalendar.set(Calendar.MINUTE, minute)

        endDateTime.setText(
            DateTimeUtils.formatDateTime(
                selectedCalendar.time.time
            )
        )

        endTimeMillis = selectedCalendar.timeInMillis

        endDateTimeError.visibility = View.GONE
    }

    // The date dialog opens on the start date and cannot go before startTimeMillis. Each call
    // makes a new end calendar, which gets its date and time only from the pickers.
    fun showEndDatePicker() {
        val c = startCalendar
        val endCalendar = Calendar.getInstance()
        val endDatePicker = DatePickerDialogFragment()
        endDatePicker.setTitle(getString(R.string.end_date))
        endDatePicker.setDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        endDatePicker.setMinDate(startTimeMillis)
        endDatePicker.setOnDateSetListener { year, month, day -> onEndDateSet(endCalendar, year, month, day) }
        endDatePicker.show(supportFragmentManager, DatePickerDialogFragment.TAG)
    }

    // startCal is created by showStartDatePicker and carries the current time of day, so the start
    // time picker opens on that time once the date is set here.
    private fun onStartDateSet(startCal: Calendar, year: Int, month: Int, day: Int) {
        startCal.set(Calendar.YEAR, year)
        startCal.set(Calendar.MONTH, month)
        startCal.set(Calendar.DAY_OF_MONTH, day)
        formattedStartDate = dateFormat?.format(startCal.time)
        showTimePicker(true, startCal)
    }

    // The picker is shown again when the time is in the past, and the chosen time is not applied.
    private fun onStartTimeSet(selectedCalendar: Calendar, setStartTime: Boolean, hourOfDay: Int, minute: Int) {
        // Edit mode skips the past-time check, so an existing coupon's start may stay in the past.
        if (!isEditMode && presenter.isTimeBeforeNow(selectedCalendar, hourOfDay, minute)) {
            showToast(getString(R.string.start_date_shoule_be_after_current_time))
            showTimePicker(setStartTime, selectedCalendar)
            return
        }
        selectedCalendar.apply {
            set(Calendar.HOUR_OF_DAY, hourOfDay)
            set(Calendar.MINUTE, minute)
        }
        startDateTime.setText(
            DateTimeUtils.formatDateTime(
                selectedCalendar.time.time
            )
        )
        // The chosen calendar object becomes startCalendar, so the end picker's date and its
        // one-minute offset follow the new start.
        startCalendar = selectedCalendar
        startDateTimeError.visibility = View.GONE
        startTimeMillis = selectedCalendar.timeInMillis
    }

    // Create mode opens on today and uses now as the earliest date; edit mode opens on the stored
    // start and uses it as the earliest date.
    fun showStartDatePicker() {
        datePickerDialogFragment.setTitle(getString(R.string.start_date))
        var calendar = Calendar.getInstance()
        if (isEditMode) {
            calendar = startCalendar
        }
        val startCal = Calendar.getInstance()
        datePickerDialogFragment.setDate(calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
        datePickerDialogFragment.setMinDate(calendar.timeInMillis)
        datePickerDialogFragment.setOnDateSetListener { year, month, day -> onStartDateSet(startCal, year, month, day) }
        datePickerDialogFragment.show(supportFragmentManager, DatePickerDialogFragment.TAG)
    }

    // The start branch opens on the time already in the given calendar. The end branch opens one
    // minute after the start, e.g. a 10:59 start opens the end clock at 11:00.
    fun showTimePicker(setStartTime: Boolean, selectedDateCalendar: Calendar) {
        val timePicker = TimePickerFragment()
        when (setStartTime) {
            true -> {
                val currentHour = selectedDateCalendar[Calendar.HOUR_OF_DAY]
                val currentMin = selectedDateCalendar[Calendar.MINUTE]
                timePicker.setInitialTime(currentHour, currentMin, false)
                timePicker.setTimeSetListener { hourOfDay, minute -> onStartTimeSet(selectedDateCalendar, setStartTime, hourOfDay, minute) }
            }
            false -> {
                // End time picker opens one minute after the chosen start time
                val limitCalendar = Calendar.getInstance()
                limitCalendar.timeInMillis = startCalendar.timeInMillis + 60000
                timePicker.setInitialTime(limitCalendar[Calendar.HOUR_OF_DAY], limitCalendar[Calendar.MINUTE], false)
                timePicker.setTimeSetListener { hourOfDay, minute -> onEndTimeSet(startCalendar, selectedDateCalendar, setStartTime, hourOfDay, minute) }
            }
        }
        timePicker.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    // Sets state 1 with a grey button, or state 2 with the primary button. Flat mode needs a
    // non-zero discount, a start and an end. Percentage mode needs the same plus a non-zero cap
    // when a cap is given. Both then need the minimum order empty or non-zero. E.g. percentage
    // "15", no cap, a start, Unlimited and minimum "1" give 2; a minimum of "0" gives 1.
    private fun updateSubmitButton() {
        if (flatDiscount.isChecked) {
            if ((discountAmount.text.toString()
                    .trim() == "") || startDateTime.text.toString().trim() == "" || (endDateTime.text.toString()
                    .trim()
                        == "")
                || (discountAmount.text.toString().trim().isNotEmpty() && discountAmount.text.toString()
                    .trim()
                    .toInt() == 0)
            ) {
                validationState = 1
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }
            if (minOrderValue.text.toString().trim() != ""
                && (minOrderValue.text.toString()
                    .trim().toInt() == 0)
            ) {
                validationState = 1
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }
        }
        if (percentageDisc.isChecked) {
            if ((discountAmount.text.toString()
                    .trim() == "")
                || (discountAmount.text.toString().trim()
                    .isNotEmpty() && discountAmount.text.toString()
                    .trim()
                    .toInt() == 0)
            ) {
                validationState = 1
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }
            if (((maximumDiscountUpto.text.toString()
                    .trim() != ""
                        && (maximumDiscountUpto.text.toString()
                    .trim().toInt() == 0))
                        || (startDateTime.text.toString().trim() == "") || (endDateTime.text.toString()
                    .trim()
                        == ""))
            ) {
                validationState = 1
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }
        }
        // Reached only after the mode checks pass, or when neither mode is checked.
        if ((minOrderValue.text.toString().trim() == ""
                    || (minOrderValue.text.toString()
                .trim().toInt() != 0))
        ) {
            validationState = 2
            // The button is only ever enabled here and never disabled, so state 1 shows as the
            // grey background and is handled in the click handler.
            button.isEnabled = true
            button.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        } else {
            validationState = 1
            button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
        }
    }

    // Fills only the branch of the checked mode, and only when amount, start and end are
    // non-empty; otherwise just the active flag is set. Times are sent as decimal strings of epoch
    // millis, and an endTimeMillis of 0 becomes "-1".
    private fun buildCouponModel(): CouponCreateModel {
        couponCreateModel = CouponCreateModel()
        // FLAT MODE
        if (flatDiscount.isChecked && discountAmount.text.toString()
                .trim() != "" && startDateTime.text.toString()
                .trim() != "" && endDateTime.text.toString()
                .trim() != ""
        ) {
            couponCreateModel?.setDiscountType("FLAT")
            couponCreateModel?.setCreditMode("DISCOUNT")
            couponCreateModel?.setAmount(discountAmount.text.toString().toFloat())
            couponCreateModel?.setStartDateTime(startTimeMillis.toString())
            if (endTimeMillis > 0) {
                couponCreateModel?.setEndDateTime(endTimeMillis.toString())
            } else {
                couponCreateModel?.setEndDateTime("-1")
            }
            // An empty minimum order is sent as 1, the same value the mode setters put in the
            // field.
            if (!minOrderValue.text.toString().trim().isBlank()) {
                couponCreateModel?.setMinimumCartValueAllowed(minOrderValue.text.toString().toFloat())
            } else {
                couponCreateModel?.setMinimumCartValueAllowed(1f)
            }
        }
        // PERCENTAGE MODE
        if (percentageDisc.isChecked && discountAmount.text.toString()
                .trim() != "" && startDateTime.text.toString()
                .trim() != "" && endDateTime.text.toString()
                .trim() != ""
        ) {
            couponCreateModel?.setDiscountType("PERCENTAGE")
            couponCreateModel?.setCreditMode("DISCOUNT")
            couponCreateModel?.setAmount(discountAmount.text.toString().toFloat())
            if (maximumDiscountUpto.text.toString().trim() != "") {
                couponCreateModel?.setMaxAmount(maximumDiscountUpto.text.toString()
                    .toFloat())
            } else {
                // An empty cap is sent as -1, which populateCouponData turns back into an empty
                // cap field.
                couponCreateModel?.setMaxAmount(-1f)
            }
            couponCreateModel?.setStartDateTime(startTimeMillis.toString())
            if (endTimeMillis > 0) {
                couponCreateModel?.setEndDateTime(endTimeMillis.toString())
            } else {
                couponCreateModel?.setEndDateTime("-1")
            }
            if (minOrderValue.text.toString().trim() != "") {
                couponCreateModel?.setMinimumCartValueAllowed(minOrderValue.text.toString().toFloat())
            } else {
                couponCreateModel?.setMinimumCartValueAllowed(1f)
            }
        }
        couponCreateModel?.setActive(isActive)
        // The field is assigned at the top of this method, hence the cast.
        return couponCreateModel as CouponCreateModel
    }

    // Blocks typing, focus and taps on the view; used on both mode buttons and the loaded amount,
    // so an edited coupon keeps its type and amount.
    private fun disableEditing(view: View) {
        view.isEnabled = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isClickable = false
    }

    // Fills the form from a loaded coupon in a fixed order: the mode setter comes first because it
    // resets the fields, then the loaded values are written, and the start fields come last.
    private fun populateCouponData(coupon: CouponListModel) {
        existingCoupon = coupon

        // 1. Discount Type
        val discountType = coupon.getDiscountType()
        // Any other type leaves the current mode as it is, yet both mode buttons are still locked
        // below.
        if (discountType == "PERCENTAGE") {
            percentageDisc.isChecked = true
            setPercentageDiscountMode()
        } else if (discountType == "FLAT") {
            flatDiscount.isChecked = true
            setFlatDiscountMode()
        }

        disableEditing(percentageDisc)
        disableEditing(flatDiscount)

        // 2. Active Status
        isActive = coupon.isActive() ?: true

        // 3. Amount
        val amount = coupon.getAmount()?.toFloat()
        if (amount != null) {
            // Shown rounded to a whole number, e.g. 12.6 becomes "13".
            discountAmount.setText(amount.roundToInt().toString())
            disableEditing(discountAmount)
            if (flatDiscount.isChecked) {
                ImageLoader.setTextColors(discountAmountSymbol, "#9e9e9e", "#9e9e9e")
            } else {
                ImageLoader.setTextColors(percentageiscountAmountSymbol, "#9e9e9e", "#9e9e9e")
            }

        }

        // 4. Start Time
        val startMillis = coupon.getStartDateTime()?.toLong() ?: 0
        val startCal = Calendar.getInstance()
        startCal.timeInMillis = startMillis
        startDateTime.setText(DateTimeUtils.formatDateTime(startCal.time.time))

        // 5. End Time
        val endMillis = coupon.getEndDateTime()?.toLong() ?: 0
        Log.d("endTime","check : ${endMillis}")
        // -1 is the value buildCouponModel sends for an unlimited end. The listener is removed
        // while ticking, so its toast and text change do not run, and the Unlimited text is
        // written directly.
        if (endMillis == -1L) {
            checkbox1.apply {
                setOnCheckedChangeListener(null)
                isChecked = true
                endDateTime.setText(getString(R.string.unlimited))
                setOnCheckedChangeListener(unlimitedCheckListener)
            }
            // Keeps 0 so that submitting again sends "-1" once more.
            endTimeMillis = 0
        } else {
            val endCal = Calendar.getInstance()
            endCal.timeInMillis = endMillis
            endDateTime.setText(DateTimeUtils.formatDateTime(endCal.time.time))
            endTimeMillis = endCal.timeInMillis
        }

        // 6. Minimum Order Value
        coupon.getMinimumCartValueAllowed()?.toFloat()?.let { value ->
            minOrderValue.setText(value.roundToInt().toString())
            // Moves the cursor to the end of the loaded value.
            minOrderValue.setSelection(minOrderValue.text.toString().length)
        }

        // 7. Maximum Discount (for percentage)
        coupon.getMaxAmount()?.toFloat()?.let { maxValue ->

            if (maxValue.roundToInt() == -1) {
                // A -1 cap, the value buildCouponModel sends for no cap, shows as an empty field.
                maximumDiscountUpto.setText("")
            } else {
                maximumDiscountUpto.setText(maxValue.roundToInt().toString())
                maximumDiscountUpto.setSelection(maximumDiscountUpto.text.toString().length)
            }
        }
        // These are set last because the mode setters above reset the start text, startTimeMillis
        // and startCalendar to now.
        startTimeMillis = startCal.timeInMillis
        startCalendar = startCal

    }

    companion object
}
