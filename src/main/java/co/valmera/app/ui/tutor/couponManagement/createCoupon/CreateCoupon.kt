/*
 * A form screen for creating a coupon, or editing one when the starting intent flags it, that
 * collects name, code, usage limits, visibility and coupon type, then hands the filled model on as
 * JSON to the course-details screen. A shared text watcher and two checkbox listeners keep the
 * fields, error labels and the numeric `validationState` in step as the user types. The submit
 * button reads that state to choose between showing inline errors and moving on. For new coupons,
 * each code typed is passed through an RxJava subject to the presenter. The
 * `onCodeAvailable`/`onCodeUnavailable` callbacks then show a tick or an error and toggle the
 * button.
 */
package co.valmera.app.ui.tutor.couponManagement.createCoupon

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class CreateCoupon : BaseActivity(), CouponView {

    /**
     * Set in `openCourseDetails` to the result of `buildCouponModel`, which is the same object
     * held in `couponModel`.
     */
    var savedModel: CouponCreateModel? = null
    /**
     * Parsed in `onCreate` from the `PARAM_COUPON_BUNDLE` JSON extra. `buildCouponModel` writes
     * the form values into this object and returns it with `!!`, so it must be non-null by the
     * time the user submits.
     */
    var couponModel: CouponCreateModel? = null
    /**
     * Filled from the `PARAM_COUPON_CODE` extra only in edit mode, and used once to prefill the
     * form.
     */
    var editCouponModel: CouponListModel? = null
    var isEditCoupon: Boolean = false

    /**
     * Assigned in `onCreate` and reattached by `populateEditForm` after it temporarily clears the
     * checkbox listener.
     */
    var unlimitedListener: CompoundButton.OnCheckedChangeListener? = null
    var studentLimitListener: CompoundButton.OnCheckedChangeListener? = null

    @Inject
    lateinit var presenter: MvpPresenter<CouponView>

    var bottomSheet: BottomSheetDialog? = null
    var bottomSheetView: View? = null
    /**
     * Starts at 0 and is set to 1 or 2 only by `updateSubmitButton`. The submit click moves on
     * only when it is 2, so any other value shows the field errors instead.
     */
    var validationState = 0
    /**
     * Set by the two availability callbacks and read by `updateSubmitButton`, so an unavailable
     * code keeps the button disabled even when every field passes.
     */
    private var codeUnavailable = false
    var codeDisposable: Disposable? = null
    /**
     * Created only in `setupCodeValidation`, which runs only for new coupons. In edit mode it
     * stays null, and the safe calls on it do nothing.
     */
    var codeSubject: PublishSubject<String>? = null
    /**
     * Used both to pick the info text in `setupInfoClicks` and as a branch value in
     * `getInfoStrings`, so both keys must stay distinct.
     */
    var couponTypeKey = "COUPON_TYPE_INFO"
    var minimumInfoKey = "COUPON_MINIMUM_INFO"

    private val gson = Gson()

    /**
     * Maps view ids to views once they have been found. See `findCachedView`.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * The order of setup matters. The presenter is injected before anything can reach it, and edit
     * mode fills the form before the watchers and listeners further down are attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_creation)
        attachPresenter()
        setupToolbar()
        setupBottomSheet()
        setupInfoClicks()
        // Holds null when the extra is missing.
        couponModel = gson.fromJson(intent.getStringExtra("PARAM_COUPON_BUNDLE"), CouponCreateModel::class.java)
        isEditCoupon = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)
        if (isEditCoupon) {
            supportActionBar?.title = getString(R.string.edit_coupon_code)
            editCouponModel = gson.fromJson(intent.getStringExtra("PARAM_COUPON_CODE"), CouponListModel::class.java)
            // Runs before `fieldWatcher` is attached below, so filling the fields here triggers
            // none of its checks. `populateEditForm` therefore ends with its own
            // `updateSubmitButton` call.
            populateEditForm(editCouponModel)
        }
        if (!isEditCoupon)
            // Availability checks apply only to new codes. In edit mode the code field is locked
            // by `populateEditForm`.
            setupCodeValidation()

        (findCachedView(R.id.couponName) as? EditText)?.addTextChangedListener(fieldWatcher)
        (findCachedView(R.id.couponCode) as? EditText)?.addTextChangedListener(fieldWatcher)
        (findCachedView(R.id.editStudentMaximum) as? EditText)?.addTextChangedListener(fieldWatcher)
        (findCachedView(R.id.editCodeMaximum) as? EditText)?.addTextChangedListener(fieldWatcher)
        // Toggling "unlimited total uses" first makes the per-student field editable and unchecks
        // the per-student box. If that box was checked, the uncheck fires `studentLimitListener`,
        // which resets the field to 1.
        unlimitedListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            findCachedView(R.id.editStudentMaximum)?.isFocusable = true
            findCachedView(R.id.editStudentMaximum)?.isFocusableInTouchMode = true
            findCachedView(R.id.editStudentMaximum)?.isClickable = true
            (findCachedView(R.id.chk_per_student) as? CheckBox)?.isChecked = false
            // Focus is dropped from all four text fields before their text is replaced
            // programmatically.
            findCachedView(R.id.couponName)?.clearFocus()
            findCachedView(R.id.couponCode)?.clearFocus()
            findCachedView(R.id.editCodeMaximum)?.clearFocus()
            findCachedView(R.id.editStudentMaximum)?.clearFocus()
            // When checked, the total field shows the unlimited text, is locked against editing
            // and a toast is shown. When unchecked, it gets 1000 and can be edited again.
            if (isChecked) {
                (findCachedView(R.id.editCodeMaximum) as? EditText)?.setText(getString(R.string.unlimited))
                Toast.makeText(
                        this@CreateCoupon,
                        getString(R.string.usage_set_to_unlimited),
                        Toast.LENGTH_SHORT
                ).show()

                // The per-student "unlimited" row is only offered while the total is unlimited.
                findCachedView(R.id.rl_usage_per_student_checkbox)?.visibility = View.VISIBLE
                (findCachedView(R.id.chk_per_student) as? CheckBox)?.isChecked = false
                findCachedView(R.id.editCodeMaximum)?.isFocusable = false
                findCachedView(R.id.editCodeMaximum)?.isFocusableInTouchMode = false
                findCachedView(R.id.editCodeMaximum)?.isClickable = false
            } else {
                (findCachedView(R.id.editCodeMaximum) as? EditText)?.setText("1000")
                (findCachedView(R.id.editCodeMaximum) as? EditText)?.setSelection((findCachedView(R.id.editCodeMaximum) as? EditText)?.text.toString().length)
                // Hiding that row also resets the per-student limit to 1 and hides its error, so
                // no hidden value or message lingers.
                findCachedView(R.id.rl_usage_per_student_checkbox)?.visibility = View.GONE
                findCachedView(R.id.editStudentMaximumError)?.visibility = View.GONE
                (findCachedView(R.id.editStudentMaximum) as? EditText)?.setText("1")
                (findCachedView(R.id.editStudentMaximum) as? EditText)?.setSelection(1)
                findCachedView(R.id.editCodeMaximum)?.isFocusable = true
                findCachedView(R.id.editCodeMaximum)?.isFocusableInTouchMode = true
                findCachedView(R.id.editCodeMaximum)?.isClickable = true
            }
        }
        (findCachedView(R.id.chk_coupon_unlimited) as? CheckBox)?.setOnCheckedChangeListener(unlimitedListener)
        (findCachedView(R.id.tv_chk_coupon_unlimited) as? TextView)?.setOnClickListener {
            (findCachedView(R.id.chk_coupon_unlimited) as? CheckBox)?.isChecked = !(findCachedView(R.id.chk_coupon_unlimited) as? CheckBox)?.isChecked!!
        }
        // Checking per-student "unlimited" puts the unlimited text in the per-student field and
        // locks it. Unchecking puts back 1 and unlocks it.
        studentLimitListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            findCachedView(R.id.couponName)?.clearFocus()
            findCachedView(R.id.couponCode)?.clearFocus()
            findCachedView(R.id.editCodeMaximum)?.clearFocus()
            findCachedView(R.id.editStudentMaximum)?.clearFocus()
            if (isChecked) {
                (findCachedView(R.id.editStudentMaximum) as? EditText)?.setText(getString(R.string.unlimited))
                findCachedView(R.id.editStudentMaximum)?.isFocusable = false
                findCachedView(R.id.editStudentMaximum)?.isFocusableInTouchMode = false
                findCachedView(R.id.editStudentMaximum)?.isClickable = false
            } else {
                (findCachedView(R.id.editStudentMaximum) as? EditText)?.setText("1")
                (findCachedView(R.id.editStudentMaximum) as? EditText)?.setSelection(1)
                findCachedView(R.id.editStudentMaximum)?.isFocusable = true
                findCachedView(R.id.editStudentMaximum)?.isFocusableInTouchMode = true
                findCachedView(R.id.editStudentMaximum)?.isClickable = true
            }
        }
        (findCachedView(R.id.chk_per_student) as? CheckBox)?.setOnCheckedChangeListener(studentLimitListener)
        (findCachedView(R.id.tv_chk_per_student) as? TextView)?.setOnClickListener {
            (findCachedView(R.id.chk_per_student) as? CheckBox)?.isChecked = !(findCachedView(R.id.chk_per_student) as? CheckBox)?.isChecked!!
        }
        // The code is uppercased in the field first, so both the checks and the model built later
        // see the uppercase text. For example, "save10" becomes "SAVE10".
        findCachedView(R.id.button)?.setOnClickListener {
            (findCachedView(R.id.couponCode) as? EditText)?.let { et ->
                et.setText(et.text.toString().uppercase(Locale.ROOT))
                et.setSelection(et.text.toString().length)
            }
            when {
                // Covers state 0, before any edit, and state 1. Each field's rule is rerun only to
                // show inline errors, and the general message is shown whether or not any single
                // error appeared.
                validationState != 2 -> {
                    (findCachedView(R.id.couponName) as? EditText)?.let { value ->
                        if (value.text.toString().trim().isEmpty()) {
                            findCachedView(R.id.couponNameError)?.visibility = View.VISIBLE
                            (findCachedView(R.id.couponNameError) as? TextView)?.text = getString(R.string.field_required)
                        } else if (value.text.toString().trim().length < 3) {
                            findCachedView(R.id.couponNameError)?.visibility = View.VISIBLE
                            (findCachedView(R.id.couponNameError) as? TextView)?.text = getString(R.string.offer_name_atleast_3_char)
                        } else {
                            findCachedView(R.id.couponNameError)?.visibility = View.GONE
                        }
                    }

                    (findCachedView(R.id.couponCode) as? EditText)?.let { value ->
                        if (value.text.toString().trim().isEmpty()) {
                            findCachedView(R.id.couponCodeError)?.visibility = View.VISIBLE
                            (findCachedView(R.id.couponCodeError) as? TextView)?.text = getString(R.string.field_required)
                        } else if (value.text.toString().trim().length < 5) {
                            findCachedView(R.id.couponCodeError)?.visibility = View.VISIBLE
                            (findCachedView(R.id.couponCodeError) as? TextView)?.text = getString(R.string.coupon_code_atleast_5_char)
                        } else {
                            findCachedView(R.id.couponCodeError)?.visibility = View.GONE
                        }
                    }

                    (findCachedView(R.id.editStudentMaximum) as? EditText)?.let { value ->
                        if (value.text.toString().trim().isEmpty()) {
                            findCachedView(R.id.editStudentMaximumError)?.visibility = View.VISIBLE
                            (findCachedView(R.id.editStudentMaximumError) as? TextView)?.text = getString(R.string.field_required)
                        } else if (value.text.toString().trim().isNotBlank() && !value.text.toString().trim().equals(getString(R.string.unlimited), true) && value.text.toString().trim().toInt() == 0) {
                            findCachedView(R.id.editStudentMaximumError)?.visibility = View.VISIBLE
                            (findCachedView(R.id.editStudentMaximumError) as? TextView)?.text = getString(R.string.usqage_should_not_0)
                        } else {
                            findCachedView(R.id.editStudentMaximumError)?.visibility = View.GONE
                        }
                    }

                    (findCachedView(R.id.editCodeMaximum) as? EditText)?.let { value ->
                        if (value.text.toString().trim().isEmpty()) {
                            findCachedView(R.id.editCodeMaximumError)?.visibility = View.VISIBLE
                            (findCachedView(R.id.editCodeMaximumError) as? TextView)?.text = getString(R.string.field_required)
                        } else if (!value.text.toString().trim().equals(getString(R.string.unlimited), true)) {
                            if (value.text.toString().trim().isNotBlank() && value.text.toString().trim().toInt() == 0) {
                                findCachedView(R.id.editCodeMaximumError)?.visibility = View.VISIBLE
                                (findCachedView(R.id.editCodeMaximumError) as? TextView)?.text = getString(R.string.number_of_times_code_can_be_used_cant_0)
                            } else {
                                findCachedView(R.id.editCodeMaximumError)?.visibility = View.GONE
                            }
                        }
                    }
                    showMessage(getString(R.string.enter_all_compulsory_fields))
                }
                validationState == 2 -> {
                    // The cross-field rule applies only when the total is not unlimited and both
                    // limits have text. For example, a total of 5 with 10 per student shows an
                    // error and stays on this screen.
                    if ((findCachedView(R.id.chk_coupon_unlimited) as? CheckBox)?.isChecked?.not()!! && (findCachedView(R.id.editCodeMaximum) as? EditText)?.text.toString().isNotBlank() && (findCachedView(R.id.editStudentMaximum) as? EditText)?.text.toString().isNotBlank()) {
                        if ((findCachedView(R.id.editCodeMaximum) as? EditText)?.text.toString().toInt() < (findCachedView(R.id.editStudentMaximum) as? EditText)?.text.toString().toInt()) {
                            showError(getString(R.string.number_of_times_code_not_greater_than_usage))
                            return@setOnClickListener
                        }
                    }

                    openCourseDetails()
                }
            }
        }
    }

    /**
     * Builds the model and passes it as JSON, together with the edit flag and a type string chosen
     * from the public/private and all/specific radio pairs. Each matching pair starts the activity
     * once, and if no pair is checked nothing starts. For example, private plus specific sends
     * "PRIVATE_STUDENT_SPECIFIC_COURSES".
     */
    fun openCourseDetails() {
        // Clears the error labels before leaving, so the form is clean when the user comes back.
        hideErrors()
        val intent = Intent(this, CouponCourseDetails::class.java)
        savedModel = buildCouponModel()
        intent.putExtra("PARAM_COUPON_BUNDLE", gson.toJson(savedModel))
        intent.putExtra("PARAM_EDIT_COUPON", isEditCoupon)
        if ((findCachedView(R.id.publicCoupon) as? RadioButton)?.isChecked!! && (findCachedView(R.id.assignAll) as? RadioButton)?.isChecked!!) {
            intent.putExtra("PARAM_COUPON_TYPE", "PUBLIC_STUDENT_ALL_COURSES")
            startActivity(intent)
        }
        if ((findCachedView(R.id.privateCoupon) as? RadioButton)?.isChecked!! && (findCachedView(R.id.assignAll) as? RadioButton)?.isChecked!!) {
            intent.putExtra("PARAM_COUPON_TYPE", "PRIVATE_STUDENT_ALL_COURSES")
            startActivity(intent)
        }
        if ((findCachedView(R.id.publicCoupon) as? RadioButton)?.isChecked!! && (findCachedView(R.id.assignSpecific) as? RadioButton)?.isChecked!!) {
            intent.putExtra("PARAM_COUPON_TYPE", "PUBLIC_STUDENT_SPECIFIC_COURSES")
            startActivity(intent)
        }
        if ((findCachedView(R.id.privateCoupon) as? RadioButton)?.isChecked!! && (findCachedView(R.id.assignSpecific) as? RadioButton)?.isChecked!!) {
            intent.putExtra("PARAM_COUPON_TYPE", "PRIVATE_STUDENT_SPECIFIC_COURSES")
            startActivity(intent)
        }
    }

    /**
     * Each info icon refills the shared bottom sheet with its own three strings before showing it.
     */
    fun setupInfoClicks() {
        findCachedView(R.id.ivCouponType)?.setOnClickListener {
            setBottomSheetTexts(getInfoStrings(couponTypeKey))
            bottomSheet?.show()
        }
        findCachedView(R.id.ivCourseSelectionInfo)?.setOnClickListener {
            setBottomSheetTexts(getInfoStrings(minimumInfoKey))
            bottomSheet?.show()
        }
    }

    /**
     * Expects title, heading and sub-heading at indices 0, 1 and 2. `getInfoStrings` always
     * returns exactly three. A null array sets all three texts to null.
     */
    fun setBottomSheetTexts(data: Array<String>?) {
        bottomSheetView?.run {
            // Title and heading are looked up from the parent of the inflated view, using ids from
            // co.valmera.mark.R, while the sub-heading uses this app's R.
            val parent = this.parent as View
            val tvTitle = parent.findViewById<TextView>(co.valmera.mark.R.id.tvTitle)
            val tvHeading = parent.findViewById<TextView>(co.valmera.mark.R.id.tvHeading)
            val tvSubHeading = parent.findViewById<TextView>(R.id.tvSubHeading)

            tvTitle.text = data?.get(0)
            tvHeading.text = data?.get(1)
            tvSubHeading.text = data?.get(2)
        }
    }

    /**
     * One dialog is built here and reused for every info click. Its Done button only dismisses it.
     */
    fun setupBottomSheet() {
        bottomSheet = BottomSheetDialog(this)
        // Inflated without a parent. `setContentView` below then gives it one, and
        // `setBottomSheetTexts` depends on that through `this.parent`.
        bottomSheetView = layoutInflater.inflate(R.layout.bottom_sheet_coupon_type, null)
        bottomSheet?.run {
            this.setContentView(bottomSheetView as View)
        }
        bottomSheetView?.findViewById<Button>(R.id.tvDone)?.run {
            this.setOnClickListener {
                bottomSheet?.dismiss()
            }
        }
    }

    /**
     * `presenter` is `lateinit` and is filled by the injection, so the injection must come before
     * `onAttach` and before any other use of the presenter.
     */
    fun attachPresenter() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    fun setupToolbar() {
        (findCachedView(R.id.toolbar) as? Toolbar)?.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(findCachedView(R.id.toolbar) as? Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.create_coupon_code)
    }

    /**
     * Any code whose trimmed length exceeds 4 is pushed to `codeSubject` and its error hidden.
     * Shorter text shows the minimum-length error and hides the tick. For example, "SAVE1" is sent
     * for checking, while "SAVE" is not.
     */
    fun setupCodeValidation() {
        (findCachedView(R.id.couponCode) as? EditText)?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().trim().length > 4) {
                    codeSubject?.onNext(s.toString().trim())
                    (findCachedView(R.id.couponCodeError) as? TextView)?.text = getString(R.string.field_required)
                    findCachedView(R.id.couponCodeError)?.visibility = View.GONE
                } else {
                    (findCachedView(R.id.couponCodeError) as? TextView)?.text = getString(R.string.coupon_code_atleast_5_char)
                    findCachedView(R.id.couponCodeError)?.visibility = View.VISIBLE
                    findCachedView(R.id.greenTick)?.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
        // The watcher above is attached first, but the subject is created within the same call, so
        // no text change can arrive in between.
        codeSubject = PublishSubject.create()
        // Items are handled on the main thread, because the subscriber both updates views and
        // calls the presenter.
        codeDisposable = codeSubject?.debounce(0, TimeUnit.MILLISECONDS)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({
                    if (it.isNullOrBlank()) {
                        findCachedView(R.id.greenTick)?.visibility = View.GONE
                        (findCachedView(R.id.couponCodeError) as? TextView)?.text = getString(R.string.field_required)
                        findCachedView(R.id.couponCodeError)?.visibility = View.GONE
                    } else {
                        // Hands each emitted code to the presenter for an availability check.
                        presenter.checkCouponCode(it)
                    }
                }, {
                    it.printStackTrace()
                })
    }

    /**
     * Clears `codeUnavailable` so `updateSubmitButton` may enable the button again, shows the
     * tick, hides the error and enables the button directly.
     */
    override fun onCodeAvailable(couponCode: String?) {
        codeUnavailable = false
        findCachedView(R.id.greenTick)?.visibility = View.VISIBLE
        (findCachedView(R.id.couponCodeError) as? TextView)?.text = getString(R.string.field_required)
        findCachedView(R.id.couponCodeError)?.visibility = View.GONE
        findCachedView(R.id.button)?.isEnabled = true

    }

    /**
     * Sets `codeUnavailable`, which keeps the button disabled through later `updateSubmitButton`
     * calls until a code is reported available.
     */
    override fun onCodeUnavailable(couponModel: CouponBaseModel?) {
        codeUnavailable = true
        findCachedView(R.id.greenTick)?.visibility = View.GONE
        (findCachedView(R.id.couponCodeError) as? TextView)?.text = getString(R.string.coupon_code_not_available)
        findCachedView(R.id.couponCodeError)?.visibility = View.VISIBLE
        findCachedView(R.id.button)?.isEnabled = false

    }

    /**
     * Disposes the code subscription, which exists only for new coupons, before detaching the
     * presenter. No queued code then reaches the presenter after the detach.
     */
    override fun onDestroy() {
        if (codeDisposable != null && codeDisposable?.isDisposed?.not()!!) {
            codeDisposable?.dispose()
        }
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * Moves to state 2 when the name has at least 3 characters, the code at least 5, and each
     * limit is non-blank and either the unlimited text or a nonzero number. Otherwise it moves to
     * state 1. For example, name "Fall", code "FALL10", per-student "1" and total "Unlimited"
     * gives state 2.
     */
    fun updateSubmitButton() {
        if ((findCachedView(R.id.couponName) as? EditText)?.text?.toString()?.trim()?.length!! >= 3 && (findCachedView(R.id.couponCode) as? EditText)?.text?.toString()?.trim()?.length!! >= 5 &&
                (findCachedView(R.id.editStudentMaximum) as? EditText)?.text?.toString()?.trim()?.isNotBlank()!! &&
                !(!(findCachedView(R.id.editStudentMaximum) as? EditText)?.text?.toString()?.trim().equals(getString(R.string.unlimited), true) && (findCachedView(R.id.editStudentMaximum) as? EditText)?.text?.toString()?.trim()?.toInt() == 0) &&
                (findCachedView(R.id.editCodeMaximum) as? EditText)?.text?.toString()?.trim()?.isNotBlank()!! && !(!(findCachedView(R.id.editCodeMaximum) as? EditText)?.text?.toString()?.trim().equals(getString(R.string.unlimited), true) && (findCachedView(R.id.editCodeMaximum) as? EditText)?.text?.toString()?.trim()?.toInt() == 0)) {
            // In both states the button stays enabled, unless the code was reported unavailable,
            // and only the background changes.
            validationState = 2
            findCachedView(R.id.button)?.isEnabled = !codeUnavailable
            findCachedView(R.id.button)?.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        } else {
            // Fields that fail still leave the button clickable, so the click can show which
            // fields are wrong.
            validationState = 1
            findCachedView(R.id.button)?.isEnabled = true
            findCachedView(R.id.button)?.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
        }
    }

    /**
     * Attached to the name, code and both limit fields.
     */
    private val fieldWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // The changed field is recognised by comparing the hash of its text
            when (s.hashCode()) {
                (findCachedView(R.id.couponName) as? EditText)?.text?.hashCode() -> {
                    // The name must have at least 3 characters. Shorter text shows the error
                    // straight away.
                    if (s.length < 3) {
                        findCachedView(R.id.couponNameError)?.visibility = View.VISIBLE
                        (findCachedView(R.id.couponNameError) as? TextView)?.text = getString(R.string.offer_name_atleast_3_char)
                    } else {
                        findCachedView(R.id.couponNameError)?.visibility = View.GONE
                        (findCachedView(R.id.couponNameError) as? TextView)?.text = getString(R.string.field_required)
                    }
                }

                (findCachedView(R.id.editCodeMaximum) as? EditText)?.text?.hashCode() -> {
                    // Any edit to a limit field hides its error. The full check runs again on the
                    // next submit.
                    findCachedView(R.id.editCodeMaximumError)?.visibility = View.GONE
                }

                (findCachedView(R.id.editStudentMaximum) as? EditText)?.text?.hashCode() -> {
                    findCachedView(R.id.editStudentMaximumError)?.visibility = View.GONE
                }
            }
        }

        // Every change to any of the four fields re-evaluates `validationState` and the button
        // look.
        override fun afterTextChanged(s: Editable) {
            updateSubmitButton()
        }
    }

    /**
     * Writes the form into the existing `couponModel` rather than creating a new one, and returns
     * that same object.
     */
    fun buildCouponModel(): CouponCreateModel {
        couponModel?.run {
            name = (findCachedView(R.id.couponName) as? EditText)?.text?.toString()
        }
        couponModel?.run {
            code = (findCachedView(R.id.couponCode) as? EditText)?.text?.toString()
        }

        // A public coupon is marked applicable to all students, and a private one is not.
        if ((findCachedView(R.id.publicCoupon) as? RadioButton)?.isChecked!!) {
            couponModel?.couponType = "PUBLIC"
            couponModel?.isApplicableToAllStudents = true
        } else {
            couponModel?.couponType = "PRIVATE"
            couponModel?.isApplicableToAllStudents = false
        }

        // True unless "specific courses" is checked.
        couponModel?.isApplicableToAllCourses = (findCachedView(R.id.assignSpecific) as? RadioButton)?.isChecked!!.not()
        // An unlimited total is stored as -1. Otherwise the field text is parsed, so "50" becomes
        // 50.
        if ((findCachedView(R.id.chk_coupon_unlimited) as? CheckBox)?.isChecked!!) {
            couponModel?.totalLimit = -1
        } else {
            couponModel?.totalLimit = (findCachedView(R.id.editCodeMaximum) as? EditText)?.text?.toString()?.toInt()
        }
        // The per-student limit uses the same -1 rule for unlimited.
        if ((findCachedView(R.id.chk_per_student) as? CheckBox)?.isChecked!!) {
            couponModel?.userLimit = -1
        } else {
            couponModel?.userLimit = (findCachedView(R.id.editStudentMaximum) as? EditText)?.text?.toString()?.toInt()
        }

        // Visibility is taken from the switch.
        couponModel?.visible = (findCachedView(R.id.toggle) as? Switch)?.isChecked!!
        return couponModel!!
    }

    /**
     * The toolbar's up arrow acts like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Copies an existing coupon into the form and locks the coupon type and the code, which cannot
     * change when editing. Limits stored as -1 are shown as the unlimited text with the field
     * locked.
     */
    fun populateEditForm(couponListModel: CouponListModel?) {
        couponListModel?.let { model ->
            when (model.couponType) {
                "PUBLIC" -> (findCachedView(R.id.publicCoupon) as? RadioButton)?.isChecked = true
                "PRIVATE" -> (findCachedView(R.id.privateCoupon) as? RadioButton)?.isChecked = true
            }
            // Locking both radios keeps the coupon type fixed while editing.
            disableView(findCachedView(R.id.publicCoupon) as? RadioButton)
            disableView(findCachedView(R.id.privateCoupon) as? RadioButton)

            (findCachedView(R.id.couponName) as? EditText)?.let {
                it.setText(model.name.toString())
                it.setSelection(it.text.toString().length)
            }

            (findCachedView(R.id.couponCode) as? EditText)?.let {
                it.setText(model.code.toString())
                it.setSelection(it.text.toString().length)
            }
            // The tick is shown straight away because an existing code is not checked for
            // availability.
            findCachedView(R.id.greenTick)?.visibility = View.VISIBLE
            disableView(findCachedView(R.id.couponCode))

            if (model.applicableToAllCourses ?: false) {
                (findCachedView(R.id.assignAll) as? RadioButton)?.isChecked = true
            } else {
                (findCachedView(R.id.assignSpecific) as? RadioButton)?.isChecked = true
            }

            // A missing limit is treated as 0 and shown as "0" in the field.
            val totalLimit = model.totalLimit ?: 0
            // The listener is removed while the box is checked in code, so its defaults and toast
            // do not run. It is then set again.
            if (totalLimit == -1) {
                (findCachedView(R.id.chk_coupon_unlimited) as? CheckBox)?.setOnCheckedChangeListener(null)
                (findCachedView(R.id.chk_coupon_unlimited) as? CheckBox)?.isChecked = true
                (findCachedView(R.id.editCodeMaximum) as? EditText)?.let {
                    it.setText(getString(R.string.unlimited))
                    it.isFocusable = false
                    it.isFocusableInTouchMode = false
                    it.isClickable = false
                }
                // Shows the per-student row, as the listener would when the total is unlimited.
                findCachedView(R.id.rl_usage_per_student_checkbox)?.visibility = View.VISIBLE
                (findCachedView(R.id.chk_coupon_unlimited) as? CheckBox)?.setOnCheckedChangeListener(unlimitedListener)
            } else {
                (findCachedView(R.id.editCodeMaximum) as? EditText)?.let {
                    it.setText(totalLimit.toString())
                    it.setSelection(it.text.toString().length)
                }
                // A numeric total hides the per-student row.
                findCachedView(R.id.rl_usage_per_student_checkbox)?.visibility = View.GONE
            }

            val userLimit = model.userLimit ?: 0
            // Uses the same remove, check and restore pattern as the total limit above.
            if (userLimit == -1) {
                (findCachedView(R.id.chk_per_student) as? CheckBox)?.setOnCheckedChangeListener(null)
                (findCachedView(R.id.chk_per_student) as? CheckBox)?.isChecked = true
                (findCachedView(R.id.editStudentMaximum) as? EditText)?.let {
                    it.setText(getString(R.string.unlimited))
                    it.isFocusable = false
                    it.isFocusableInTouchMode = false
                    it.isClickable = false
                }
                (findCachedView(R.id.chk_per_student) as? CheckBox)?.setOnCheckedChangeListener(studentLimitListener)
            } else {
                (findCachedView(R.id.editStudentMaximum) as? EditText)?.let {
                    it.setText(userLimit.toString())
                    it.setSelection(it.text.toString().length)
                }
            }
            (findCachedView(R.id.toggle) as? Switch)?.isChecked = model.visible ?: false
            // Needed here because `fieldWatcher` is not yet attached while this runs from
            // `onCreate`.
            updateSubmitButton()
        }
    }

    /**
     * Returns three strings in title, heading and sub-heading order. A null or unknown key leaves
     * all three as empty strings.
     */
    fun getInfoStrings(infoType: String?): Array<String> {
        var title: String = ""
        var heading: String = ""
        var subHeading: String = ""
        when (infoType) {
            couponTypeKey -> {
                title = getString(R.string.coupon_code)
                heading = getString(R.string.public_coupon_available_for_all_students)
                subHeading = getString(R.string.private_coupon_available_to_specific)
            }
            minimumInfoKey -> {
                title = getString(R.string.coupon_selection_type)
                heading = getString(R.string.when_all_courses_selected_available_to_all)
                subHeading = getString(R.string.any_course_created_in_future)
            }
        }
        return arrayOf(title, heading, subHeading)
    }

    /**
     * Disables the view and removes its focus and click handling, so the user can neither change
     * nor focus it.
     */
    private fun disableView(view: View?) {
        view?.isEnabled = false
        view?.isFocusable = false
        view?.isFocusableInTouchMode = false
        view?.isClickable = false
    }

    /**
     * Hides all four field error labels.
     */
    private fun hideErrors() {
        findCachedView(R.id.couponNameError)?.visibility = View.GONE
        findCachedView(R.id.couponCodeError)?.visibility = View.GONE
        findCachedView(R.id.editCodeMaximumError)?.visibility = View.GONE
        findCachedView(R.id.editStudentMaximumError)?.visibility = View.GONE
    }

    // Looks a view up by id and caches it once found
    private fun findCachedView(id: Int): View? {
        // A cached view is returned without a new lookup.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            // Ids that are not found are not cached, so a later call looks them up again.
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    companion object
}
