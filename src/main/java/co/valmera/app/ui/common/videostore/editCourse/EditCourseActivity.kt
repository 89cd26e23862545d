/*
 * Lets the user edit an existing course and save it. onCreate reads the course id from the
 * launching intent, injects and attaches the presenter, builds the views and asks the presenter
 * for the course overview, which comes back through showOverview to fill the form, store the
 * ownership and reselling flags and enable or disable controls. While the user edits price or
 * discount, updatePriceBreakup recomputes effectivePrice and, for resold courses,
 * updateResellerShare sets priceValid. Tapping Done runs validateInputs, validateAndSave and
 * validateVideoRestrictions in turn, each stopping with a message at the first failed check,
 * before saveCourse builds the JSON body. A newly picked cover is uploaded first and its URL added
 * before presenter.updateCourse is called, and success arrives in onCourseUpdated.
 */
package co.valmera.app.ui.common.videostore.editCourse

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import droidninja.filepicker.FilePickerBuilder
import droidninja.filepicker.models.sort.SortingTypes

import co.valmera.mark.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.ResellPermissionModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import co.valmera.app.ui.common.videostore.editCourse.subcategorySelection.MultiItemSelectActivity

import shared.app.core.utils.AnalyticsTracker as AnalyticsHelper
import app.shared.core.ui.common.utils.formatDuration
import app.shared.core.ui.common.utils.asBoolean
import app.shared.core.ui.common.utils.asInt
import app.shared.core.ui.common.utils.isAtLeast
import app.shared.core.ui.common.utils.toVisibility
import app.core.main.ui.common.dialogs.datetime.DatePickerFragment
import app.core.main.ui.common.dialogs.datetime.TimePickerFragment as DurationPickerFragment
import co.valmera.app.presentation.screens.common.upload.UploadCallback
import app.shared.core.ui.common.store.listing.CategoryAdapter
import co.valmera.app.presentation.screens.videostore.editcourse.EditCoursePresenter
import co.valmera.app.presentation.screens.videostore.editcourse.EditCourseView
import app.ui.date.ErrorLogger as AppUtils
import app.ui.date.DateUtils2 as DateUtils
import app.ui.date.FileUploadTask
import app.ui.date.FileUtils
import app.ui.date.ImageLoader

import kotlinx.android.synthetic.main.activity_edit_course.*

import java.io.File
import java.util.Calendar
import java.util.Locale

import javax.inject.Inject

class EditCourseActivity : BaseActivity(), EditCourseView {
    private var categoryAdapter: CategoryAdapter? = null
    /**
     * Buyer-facing price computed by updatePriceBreakup. It is reset to 0 when the price is empty,
     * not positive, or not above the discount. validateInputs requires it to be above 0, and
     * validateAndSave compares the minimum resale price against it.
     */
    private var effectivePrice = 0f
    /**
     * Created in onCreate before any view is built. It seeds the expiry date picker and stores the
     * date the user picks. The duration picker also opens only while it is non-null.
     */
    private var expiryCalendar: Calendar? = null
    private var overviewModel: GetOverviewModel.OverViewModel? = null
    /**
     * Resale share as a fraction, stored by showOverview as priceShare × 0.01, so a priceShare of
     * 20 becomes 0.2. updateResellerShare multiplies the base price by it.
     */
    private var sharePercent = 0f

    /**
     * Created at the end of onCreate and used to post upload-failure handling. Its pending
     * callbacks are removed in onDestroy.
     */
    private var handler: Handler? = null

    @Inject
    lateinit var presenter: EditCoursePresenter<EditCourseView>


    private var optionsDialog: BottomSheetDialog? = null
    private var categoriesDialog: BottomSheetDialog? = null
    /**
     * Stays -1 until one of the three validity radios is checked. Then 0 means a relative validity
     * (value plus unit), 1 a fixed expiry date and 2 lifetime. validateInputs and saveCourse both
     * return without saving while it is -1.
     */
    private var validityType = -1
    /**
     * Written only by updateResellerShare, which runs only for courses this user resells. It stays
     * true for every other course, and validateAndSave refuses to go on while it is false.
     */
    private var priceValid = true
    private var dateTypes = ArrayList<NameId>()
    private var tentativeDaysTypes = ArrayList<NameId>()
    /**
     * Placeholder with id -1 until the shipment spinner reports a selection. Its id is sent as
     * tentativeDeliveryDays only while the tentative-delivery box is checked.
     */
    private var selectedTentativeDays = NameId("", -1)
    /**
     * Rows shown by categoryAdapter, copied from the overview. If the overview has none, it gets a
     * single placeholder row.
     */
    private var categories = arrayListOf<CategoryResponseModel.CategoryResponse>()
    /**
     * Choices offered in the category picker sheet, replaced in full by each onCategoriesFetched
     * call.
     */
    private var selectedCategories = arrayListOf<CategoryResponseModel.CategoryResponse>()
    /**
     * Sharing permissions taken from the overview's creator and replaced by the permissions screen
     * result. saveCourse writes each one as key → status, and validateAndSave reads the status of
     * the entry labelled "price".
     */
    private var resellPermissions = arrayListOf<ResellPermissionModel>()
    /**
     * Remote cover URL. The delete option empties it, the options sheet hides delete while it is
     * empty, and saveCourse sends it as imageUrl when no local image is waiting.
     */
    private var coverUrl: String = ""
    /**
     * Path of a photo picked on the device. A non-empty value makes saveCourse upload the file and
     * use the returned URL instead of coverUrl.
     */
    private var localImagePath = ""
    /**
     * Maximum watch duration in milliseconds, or -1 while none is set. validateVideoRestrictions
     * rejects a checked duration box while it is still -1.
     */
    private var maxDuration = -1L
    private var selectedDateType = NameId("", -1)
    /**
     * Read from the intent in onCreate, with -1 when the extra is missing.
     */
    private var courseId: Int? = -1
    /**
     * Ownership and reselling flags from the overview metadata, where 1 means yes. They decide
     * which sections, fields and price checks apply.
     */
    private var isOwn: Int? = -1
    private var isReselling: Int? = -1
    /**
     * Percentage added to the base price when the tutor does not absorb the fee. It keeps 1 unless
     * the overview supplies handlingFactor.
     */
    private var handlingFactor: Float = 1f

    companion object {
        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        /**
         * Builds the launch intent, which is the shown way to pass the course id that onCreate
         * requires.
         */
        fun newIntent(context: Context, courseID: Int) =
                Intent(context, EditCourseActivity::class.java).apply {
                    putExtra(PARAM_COURSE_ID, courseID)
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_course)
        // Set up before the views so the date picker always has a starting date.
        expiryCalendar = Calendar.getInstance()
        courseId = intent.getIntExtra(PARAM_COURSE_ID, -1)
        // A missing id starts leaving the screen, but the rest of onCreate still runs afterwards.
        if (courseId == -1) {
            onBackPressed()
        }
        // Must come before initViews, because initViews fetches the overview only once the
        // injected presenter is initialized.
        initPresenter()
        initViews()
        handler = Handler()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the view from the presenter and drops any upload-failure callback still queued
        // on the handler.
        presenter.onDetach()
        handler?.removeCallbacksAndMessages(null)
    }


    private fun setupToolbar() {
        setSupportActionBar(toolbar_edit)
        supportActionBar?.setTitle(R.string.label_course_edit)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Fills both spinners. Date units carry ids 3, 2 and 1 for years, months and days, in that
     * order. showOverview matches these ids against the stored expiryDateType, and saveCourse
     * sends the selected id as dateType.
     */
    private fun setupSpinners() {
        dateTypes.add(NameId("Year(s)", 3))
        dateTypes.add(NameId("Month(s)", 2))
        dateTypes.add(NameId("Day(s)", 1))
        val dateTypeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, dateTypes)
        spinner_type_date.adapter = dateTypeAdapter
        spinner_type_date.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedDateType = dateTypes[position]
                tv_select_date_type.text = selectedDateType.itemName
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
        // Before the spinner's first callback, selectedDateType has an empty name, so the label
        // starts blank.
        tv_select_date_type.text = selectedDateType.itemName


        // Each option's id equals its day count: 3, 5, 7, 10, 12 and 15 at positions 0 to 5.
        // showOverview relies on this order when it maps stored days back to a position.
        tentativeDaysTypes.add(NameId("${getString(R.string.within)} 3 ${getString(R.string.days).lowercase(Locale.ROOT)}", 3))
        tentativeDaysTypes.add(NameId("${getString(R.string.within)} 5 ${getString(R.string.days).lowercase(Locale.ROOT)}", 5))
        tentativeDaysTypes.add(NameId("${getString(R.string.within)} 7 ${getString(R.string.days).lowercase(Locale.ROOT)}", 7))
        tentativeDaysTypes.add(NameId("${getString(R.string.within)} 10 ${getString(R.string.days).lowercase(Locale.ROOT)}", 10))
        tentativeDaysTypes.add(NameId("${getString(R.string.within)} 12 ${getString(R.string.days).lowercase(Locale.ROOT)}", 12))
        tentativeDaysTypes.add(NameId("${getString(R.string.within)} 15 ${getString(R.string.days).lowercase(Locale.ROOT)}", 15))


        spinner_offline_shipment.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, tentativeDaysTypes)
        spinner_offline_shipment.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                // Only stores the choice. The shipment spinner has no separate label to update.
                selectedTentativeDays= tentativeDaysTypes[position]
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        }
    }

    /**
     * The image sheet is built before the listeners that show it. The overview is requested first;
     * the adapter, section headers, listeners, spinners and toolbar are set up afterwards.
     */
    private fun initViews() {
        setupImageBottomSheet()
        tv_select_date_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_gray, 0)
        if (::presenter.isInitialized) {
            courseId?.let { presenter.fetchCourseOverview(it, false) }
        }
        // The adapter reports three events: a duplicate category (closes the picker and warns), a
        // tap on a row's subcategories (opens the multi-select screen), and a tap on the row
        // itself (opens the single-choice picker).
        categoryAdapter = CategoryAdapter(arrayListOf(), object : CategoryAdapter.Listener {
            override fun onCategoryAlreadySelected(name: String) {
                categoriesDialog?.dismiss()
                showToast(String.format(getString(R.string.name_already_selected_category), name))
            }

            override fun onSubCategoriesClick(position: Int, categoryId: Int, subCat: ArrayList<NameId>) {
                // The position and category id travel with the request so the 1235 branch of
                // onActivityResult can put the chosen subcategories back on the same row.
                startActivityForResult(MultiItemSelectActivity.createIntent(this@EditCourseActivity, subCat, ArrayList(), 1, categoryId,
                        position, "Select Sub Categories"), 1235)
            }

            override fun onCategoryClick(pos: Int) {
                showCategoryPicker(selectedCategories, pos)
            }
        })
        rv_cat_sub.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rv_cat_sub.adapter = categoryAdapter
        // The list sits inside the scrolling form, so it does not scroll on its own.
        rv_cat_sub.isNestedScrollingEnabled = false
        setupSectionHeaders()
        setupListeners()
        setupSpinners()
        setupToolbar()
    }

    private fun setupListeners() {
        iv_edit_course_cover.setOnClickListener {
            optionsDialog?.show()
        }

        tv_max_views.setOnClickListener {
            onVideoRestrictionClick()
        }

        // Opens the permissions screen only when there is at least one permission to edit. The
        // edited list comes back under 12323.
        ll_header_course_sharing.findViewById<TextView>(R.id.tv_section_edit_permission).setOnClickListener {
            if (resellPermissions.isNotEmpty()) {
                val intent = Intent(this, CourseResellPermissionsActivity::class.java)
                        .putParcelableArrayListExtra("PARAM_PERMISSIONS_LIST", resellPermissions)
                        .putExtra("PARAM_TYPE", 1)
                        .putExtra(PARAM_COURSE_ID, courseId)
                        .putExtra("PARAM_COURSE_NAME", overviewModel?.overViewCourseModel?.details?.name)
                startActivityForResult(intent, 12323)
            }
        }

        tv_select_date_type.setOnClickListener {
            spinner_type_date.performClick()
        }

        // Changing who pays the fee changes effectivePrice, so the breakup is recomputed.
        sw_internet_charges.setOnCheckedChangeListener { _, _ ->
            updatePriceBreakup()
        }

        // The three validity radios act as one group by hand. Checking one sets validityType and
        // unchecks the other two, whose own listeners then hide their panels.
        rb_validity.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                validityType = 0
                rb_expiry.isChecked = false
                rb_lifetime.isChecked = false
                ll_validity.visibility = View.VISIBLE
            } else {
                ll_validity.visibility = View.GONE
            }
        }

        rb_expiry.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                validityType = 1
                rb_validity.isChecked = false
                rb_lifetime.isChecked = false
                ll_expiry.visibility = View.VISIBLE
            } else {
                ll_expiry.visibility = View.GONE
            }
        }

        // Lifetime has no extra panel to show.
        rb_lifetime.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                validityType = 2
                rb_validity.isChecked = false
                rb_expiry.isChecked = false
            }
        }

        // Global sharing and offline shipment exclude each other. Checking sharing switches
        // shipment off and locks it; unchecking it clears the minimum price and share fields so
        // saveCourse sends 0 for both.
        cb_global.setOnCheckedChangeListener { _, isChecked ->
            ll_course_global_value.visibility = isChecked.toVisibility()
            sw_offline_shipment.isEnabled = !isChecked
            if (!isChecked) {
                et_min_course_price.setText("")
                et_share_percent.setText("")
            } else {
                sw_offline_shipment.isChecked = false
            }
        }

        // Turning restrictions off also clears the duration label and view count. maxDuration
        // itself is kept, but saveCourse sends -1 for it while the switch is off.
        sw_video_restriction.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                ll_video_restriction.visibility = View.VISIBLE
            } else {
                ll_video_restriction.visibility = View.GONE
                tv_max_views.text = ""
                et_no_of_views.setText("")
            }
        }

        // Unchecking disables and empties the count, so saveCourse falls back to -1 for maxCount.
        cb_max_no_view.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                et_no_of_views.isEnabled = true
            } else {
                et_no_of_views.isEnabled = false
                et_no_of_views.setText("")
            }
        }

        // Only the label is cleared here. saveCourse sends -1 for maxDuration while this box is
        // unchecked.
        cb_max_duration.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                tv_max_views.text = ""
            }
        }

        // Each price or discount edit recomputes the breakup at once, which also refreshes
        // priceValid for resold courses.
        et_price.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updatePriceBreakup()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        et_discount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updatePriceBreakup()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        tv_date_expiry.setOnClickListener {
            onSelectDateClicked()
        }

        ll_header_course_restriction.findViewById<TextView>(R.id.tv_section_edit_permission).setOnClickListener {
        }

        // Logs the Done tap with the course id and name, then starts the validation chain.
        b_done.setOnClickListener {
            AnalyticsHelper.logEvent(this, hashMapOf<String, Any>().apply {
                put("ACTION", "Edit course done")
                put("courseId", courseId.toString())
                put("courseName", (overviewModel?.overViewCourseModel?.details?.name).toString())
            })
            validateInputs()
        }

        // The tentative-delivery box and spinner show only while shipment is on; the info text
        // shows only while it is off.
        sw_offline_shipment.setOnCheckedChangeListener { _, isChecked ->
            cb_tentative_delivery.visibility = isChecked.toVisibility()
            ll_spinner_offline_shipment.visibility = isChecked.toVisibility()
            tv_offline_info.visibility = (!isChecked).toVisibility()
        }

        cb_tentative_delivery.setOnCheckedChangeListener { _, isChecked ->
            spinner_offline_shipment.isEnabled = isChecked
        }


    }

    /**
     * The presenter exists only after injection, so injection must come before onAttach.
     */
    private fun initPresenter() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Fills the whole form from the overview. Several steps set checked state or text that fires
     * the listeners from setupListeners, so visibility and validityType follow from the data. The
     * breakup is recomputed last, once handlingFactor and sharePercent hold their final values.
     */
    override fun showOverview(model: GetOverviewModel.OverViewModel?) {
        overviewModel = model
        isOwn = model?.overViewCourseModel?.metadata?.isOwn
        isReselling = model?.overViewCourseModel?.metadata?.isReselling
        // For example, a priceShare of 25 gives 0.25, and a missing one gives 0.
        sharePercent = (model?.overViewCourseModel?.priceDetails?.resalePricing?.priceShare?.toFloat() ?: 0f) * 0.01f
        // Runs right after isOwn is stored, because applyMetaDataEditability reads that field.
        applyMetaDataEditability(model?.overViewCourseModel?.metadata)
        if (isReselling != 1) {
            tv_video_restriction_info.visibility = View.VISIBLE
        } else {
            tv_video_restriction_info.visibility = View.GONE
        }

        model?.overViewCourseModel?.details?.let { details ->
            coverUrl = details.thumbnail.toString()
            val requestOptions = RequestOptions().placeholder(ContextCompat.getDrawable(this, R.drawable.course_placeholder))
                    .error(ContextCompat.getDrawable(this, R.drawable.course_placeholder))
            // The thumbnail is loaded as a bitmap rather than straight into the view, so its size
            // can be measured once it arrives.
            Glide.with(this)
                    .asBitmap()
                    .apply(requestOptions)
                    .load(coverUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            iv_course_cover.setImageBitmap(resource)
                            // For example, 800 × 600 gives 1.333…, which onCoverRatioMeasured
                            // accepts.
                            val aspectRatio = resource.width.toFloat() / resource.height
                            onCoverRatioMeasured(aspectRatio)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                    })
            et_course_name.setText(details.name)
            et_course_description.setText(details.description)
        }

        model?.overViewCourseModel?.metadata?.let { metadata ->
            et_price.setText(metadata.price.toString())
            et_discount.setText(metadata.discount.toString())
            sw_offline_shipment.isChecked = metadata.isPhysicalDeliveryEnabled.asBoolean()
            // Any value of 1 or more counts as a tentative delivery and unlocks the spinner.
            cb_tentative_delivery.isChecked=metadata.tentativeDeliveryDays.isAtLeast(1)
            spinner_offline_shipment.isEnabled=metadata.tentativeDeliveryDays.isAtLeast(1)
            // Maps the stored day count to the spinner position that setupSpinners gave it. Any
            // other value leaves the current selection.
            when(metadata.tentativeDeliveryDays){
                3->spinner_offline_shipment.setSelection(0)
                5->spinner_offline_shipment.setSelection(1)
                7->spinner_offline_shipment.setSelection(2)
                10->spinner_offline_shipment.setSelection(3)
                12->spinner_offline_shipment.setSelection(4)
                15->spinner_offline_shipment.setSelection(5)
            }
        }
        model?.overViewCourseModel?.priceDetails?.let { priceDetails ->
            priceDetails.handlingFactor?.let {
                handlingFactor = it.toFloat()
            }
            // Only turns the switch on; a value other than 1 leaves it as it is.
            priceDetails.ifFeeHandledByTutor?.let {
                if (it == 1) {
                    sw_internet_charges.isChecked = true
                }
            }
        }

        model?.overViewCourseModel?.duration?.let { duration ->
            if (duration.isLifetime == 1) {
                rb_lifetime.isChecked = true
            } else if (duration.isExpiryFixed == 1) {
                rb_expiry.isChecked = true
                tv_date_expiry.text = duration.fixedExpiryDate
            } else {
                rb_validity.isChecked = true
                val value = duration.expiryDateValue
                et_value.setText(value.toString())
                // Finds the date unit whose id equals the stored type. If none matches, the
                // spinner keeps its current selection.
                for ((index, item) in dateTypes.withIndex()) {
                    if (item.id == duration.expiryDateType) {
                        selectedDateType = item
                        tv_select_date_type.text = item.name
                        spinner_type_date.setSelection(index)
                        break
                    }
                }
            }
        }

        model?.overViewCourseModel?.taxDetails?.let { taxDetails ->
            if (taxDetails.ifInclude == 1) {
                sw_tax_details.isChecked = true
            }
        }

        model?.overViewCourseModel?.videoRestrictionModel?.let { videoRestrictionModel ->
            if (videoRestrictionModel.isWebVideoAllowed == 1) {
                sw_enable_web.isChecked = true
            }

            // A stored value of -1 means that limit is unset, so the matching checkbox stays
            // unchecked.
            if (videoRestrictionModel.isVideoRestricted == 1) {
                sw_video_restriction.isChecked = true
                val viewCount = videoRestrictionModel.videoMaxCount
                if (viewCount != -1) {
                    cb_max_no_view.isChecked = true
                    et_no_of_views.setText(viewCount.toString())
                }

                val videoMaxDuration = videoRestrictionModel.videoMaxDuration
                if (videoMaxDuration != -1L) {
                    cb_max_duration.isChecked = true
                    // Kept in milliseconds for saveCourse and shown formatted.
                    this.maxDuration = videoMaxDuration
                    tv_max_views.text = videoMaxDuration.formatDuration()
                }
            }
        }

        // Without sampling data, the whole sampling block is hidden. Otherwise header, switch
        // state, editability and hint all follow the server flags.
        model?.overViewCourseModel?.samplingData.let {
            it?.let {
                ll_header_course_sampling.findViewById<TextView>(R.id.tv_section_name)
                        .text = it.headerText

                ll_header_course_sampling.findViewById<TextView>(R.id.tv_new_label).visibility = it.showNewIcon.asBoolean().toVisibility()
                ll_sampling_info.findViewById<SwitchCompat>(R.id.sw_enable_sampling).text = it.text
                ll_sampling_info.findViewById<SwitchCompat>(R.id.sw_enable_sampling).isChecked = it.isEnabled.asBoolean()
                ll_sampling_info.findViewById<SwitchCompat>(R.id.sw_enable_sampling).isEnabled = it.isEditable.asBoolean()
                ll_sampling_info.findViewById<ImageView>(R.id.iv_info).visibility = it.showHint.asBoolean().toVisibility()
                ll_sampling_info.findViewById<TextView>(R.id.tv_course_sampling_info).visibility = it.showHint.asBoolean().toVisibility()
                ll_sampling_info.findViewById<TextView>(R.id.tv_course_sampling_info).text = it.hintText
            } ?: run {
                ll_sampling_info.visibility = View.GONE
            }
        }

        // The owner branch shows sharing and hides the breakup. The non-owner branch hides
        // sharing, locks the restriction controls and, for resellers, shows the share breakup.
        if (isOwn == 1) {
            val isShareable = model?.overViewCourseModel?.metadata?.isShareable
            // Checking cb_global here shows the resale fields through its listener before they are
            // filled.
            if (isShareable == 1) {
                cb_global.isChecked = true
                model?.overViewCourseModel?.priceDetails?.resalePricing?.let { resalePricing ->
                    resalePricing.minPrice?.let {
                        et_min_course_price.setText(it)
                    }
                    resalePricing.priceShare?.let {
                        et_share_percent.setText(it)
                    }
                }
            }
            // Shipment is locked whenever the course is shareable, matching the cb_global
            // listener.
            sw_offline_shipment.isEnabled = !isShareable.asBoolean()
            ll_pricing_breakup.visibility = View.GONE
        } else {
            // For a resold course, the breakup starts from the editable course price, or from the
            // reseller minimum price when the price is locked.
            if (isReselling == 1) {
                findViewById<LinearLayout>(R.id.ll_tax_details).visibility = View.GONE

                model?.overViewCourseModel?.priceDetails?.let { priceDetails ->
                    if (model?.overViewCourseModel?.metadata?.isPriceEditable == 1) {
                        updateResellerShare(priceDetails.coursePrice ?: 0f, priceDetails.discount ?: 0f)
                    } else {
                        priceDetails.resalePricing?.resellerMinimumPrice?.toFloat()?.let {
                            try {
                                updateResellerShare(it, priceDetails.discount ?: 0f)
                            } catch (e: Exception) {
                                AppUtils.logException(e)
                            }
                        }
                    }
                }
                findViewById<LinearLayout>(R.id.ll_pricing_breakup).visibility = View.VISIBLE
            }
            ll_course_sharing.visibility = View.GONE
            sw_enable_web.isEnabled = false
            sw_video_restriction.isEnabled = false
            sw_enable_pdf_download.isEnabled = false
            cb_max_no_view.isEnabled = false
            et_no_of_views.isEnabled = false
            cb_max_duration.isEnabled = false
            cb_update_existing.visibility = View.GONE
            // Sharing is hidden for non-owners, so the later sections are renumbered 2 to 5
            // instead of 3 to 6.
            ll_header_course_offline_shipment.findViewById<TextView>(R.id.tv_section_no).text = "2"
            ll_header_course_restriction.findViewById<TextView>(R.id.tv_section_no).text = "3"
            ll_header_course_sampling.findViewById<TextView>(R.id.tv_section_no).text = "4"
            ll_header_course_pdf_download.findViewById<TextView>(R.id.tv_section_no).text = "5"
        }

        model?.overViewCourseModel?.categories?.let {
            categories.clear()
            categories.addAll(it)
            // The adapter gets the list and the reselling flag together.
            categoryAdapter?.setCategories(categories)
            categoryAdapter?.setReselling(isReselling == 1)
        }

        // With no categories, a single placeholder row named as an empty category with id -1 is
        // shown, so the user has a row to replace through the picker.
        if (categories.isEmpty()) {
            categories.add(CategoryResponseModel.CategoryResponse().apply {
                subCat = arrayListOf()
                name = getString(R.string.new_empty_category)
                id = -1
            })
            categoryAdapter?.setCategories(categories)
        }

        // Cleared first so a repeated overview does not duplicate permissions.
        resellPermissions.clear()
        model?.overViewCourseModel?.createdBy?.sharedPermissions?.let { resellPermissions.addAll(it) }

        // The edit-permissions link set visible in setupSectionHeaders stays visible only when
        // metadata allows editing and there is at least one permission.
        val canEditPermissions = model != null && model.overViewCourseModel != null && model.overViewCourseModel?.metadata != null && model.overViewCourseModel?.metadata?.canEditPermissions == 1
        if (canEditPermissions && resellPermissions.size > 0) ll_header_course_sharing.findViewById<TextView>(R.id.tv_section_edit_permission).visibility = View.VISIBLE
        else ll_header_course_sharing.findViewById<TextView>(R.id.tv_section_edit_permission).visibility = View.GONE

        sw_enable_pdf_download.isChecked = (model?.overViewCourseModel?.metadata?.isDocDownloadable).asBoolean()

        // Final recompute now that price, discount, handlingFactor, sharePercent and isReselling
        // all hold their loaded values.
        updatePriceBreakup()
    }


    /**
     * Applies only to courses the user does not own. A field is locked only when metadata exists
     * and its flag is exactly 0, so missing metadata leaves everything editable. Price and
     * discount share the same price flag.
     */
    private fun applyMetaDataEditability(data: GetOverviewModel.MetaData?) {
        if (isOwn != 1) {
            et_course_name.isEnabled = !(data != null && data.isNameEditable == 0)
            et_course_description.isEnabled = !(data != null && data.isDescriptionEditable == 0)
            if (data == null || data.isImageEditable != 0){
                iv_edit_course_cover.visibility = View.VISIBLE
            }
            else
            iv_edit_course_cover.visibility = View.GONE
            et_price.isEnabled = !(data != null && data.isPriceEditable == 0)
            et_discount.isEnabled = !(data != null && data.isPriceEditable == 0)
        }
    }

    /**
     * Opens subcategory selection for the first category at position 0, under the same 1235
     * request code as the adapter's callback. A null or empty list does nothing.
     */
    override fun showSubCategorySelection(categories: ArrayList<CategoryResponseModel.CategoryResponse>?) {
        if (!categories.isNullOrEmpty()) {
            startActivityForResult(Intent(this, MultiItemSelectActivity::class.java)
                    .putParcelableArrayListExtra("param_selectable_list", categories)
                    .putParcelableArrayListExtra("param_selected_items", ArrayList<Parcelable>())
                    .putExtra("PARAM_TYPE", 1).putExtra("PARAM_CAT_ID", categories[0].id).putExtra("PARAM_POS", 0)
                    .putExtra("PARAM_TITLE", "Select Sub Categories"), 1235)
        }
    }


    /**
     * Lets the user pick a single photo without using the camera.
     */
    private fun openFilePicker() {
        FilePickerBuilder.instance.setMaxCount(1).setActivityTheme(R.style.FilePickerTheme)
                .enableCameraSupport(false).sortDocumentsBy(SortingTypes.NAME).pickPhoto(this)
    }

    override fun showErrorMessage(message: String?) {
        showMessage(message)
    }


    /**
     * Checks run in a fixed order and stop at the first failure with its own message: name longer
     * than 3 characters (so "Art" fails and "Math" passes), description longer than 1, at least
     * one category row, a positive effectivePrice with non-empty price text, then the field needed
     * by the chosen validity type.
     */
    private fun validateInputs() {
        val courseName = et_course_name.text.toString()
        val courseDescription = et_course_description.text.toString()
        if (courseName.length > 3) {
            if (courseDescription.length > 1) {
                if (categoryAdapter?.getCategories() != null && categoryAdapter?.getCategories()
                                ?.isNullOrEmpty() == false
                ) {
                    if (effectivePrice > 0f && et_price.text.toString().isNotEmpty()) {
                        // With no validity chosen, nothing is saved and no message appears.
                        when (validityType) {
                            -1 -> return
                            0 -> {
                                if (false or et_value.text.toString().isEmpty()) {
                                    showMessage(getString(R.string.please_input_date_value))
                                    return
                                }

                                // A relative validity must be a whole number above 0, so "0" is
                                // rejected.
                                if (et_value.text.toString().toInt() <= 0) {
                                    showMessage(getString(R.string.please_select_correct_date))
                                    return
                                }
                            }
                            1 -> {
                                if (false or tv_date_expiry.text.toString()
                                                .isEmpty()
                                ) {
                                    showMessage(getString(R.string.please_select_expiry_date))
                                    return
                                }
                            }

                        }
                        validateAndSave()
                    } else {
                        // Clears the shown selling price so a rejected price is not left on
                        // screen.
                        effectivePrice = 0f
                        tv_effective_selling_price.text = ""
                        showMessage(getString(R.string.please_input_correct_price))
                    }
                } else {
                    showMessage(getString(R.string.please_select_atleast_one_category))
                }
            } else {
                showMessage(getString(R.string.desc_cant_empty))
            }
        } else {
            showMessage(getString(R.string.name_cant_less_than_4_char))
        }
    }

    /**
     * Computes the selling price from price, discount and fee. For example, price 1000, discount
     * 200 and handlingFactor 2 give base 800 and fee 16. With the fee switch off the price is 816;
     * with it on it is 800. The fee label shows 16 either way.
     */
    private fun updatePriceBreakup() {
        if (et_price.text.isEmpty()) {

            effectivePrice = 0f
            tv_effective_selling_price.text = ""
            tv_title_internet_charges_info.text = getString(R.string.label_internet_charges_info)
        } else {
            val coursePrice = et_price.text.toString().toFloat()
            if (coursePrice > 0f) {

                val courseDiscount = if (et_discount.text.toString().isNotEmpty()) et_discount.text.toString().toFloat() else 0f

                val toHandover = sw_internet_charges.isChecked
                val basePrice = coursePrice - courseDiscount
                // A discount equal to or above the price is flagged on the discount field, and no
                // price is shown.
                if (basePrice <= 0f) {

                    et_discount.setError(getString(R.string.discount_must_less_than_original_price),
                            AppUtils.getDrawable(R.drawable.ic_error_red, this))
                    effectivePrice = 0f
                    tv_effective_selling_price.text = ""
                    tv_title_internet_charges_info.text = getString(R.string.label_internet_charges_info)
                    return
                }
                effectivePrice = if (toHandover) basePrice else ((basePrice) + (basePrice * handlingFactor / 100))
                tv_effective_selling_price.text = String.format("%s%.2f", getString(R.string.rupee_symbol), effectivePrice)
                tv_title_internet_charges_info.text = String.format(getString(R.string.label_internet_charges_info) + " (%s%.2f)", getString(R.string.rupee_symbol), (basePrice * handlingFactor / 100))
                // For resold courses, the share figures and priceValid are refreshed from the same
                // inputs.
                if (isReselling == 1) {
                    updateResellerShare(coursePrice, courseDiscount)
                }
            } else {
                // A price of 0 or less is flagged on the price field.
                effectivePrice = 0f
                tv_effective_selling_price.text = ""
                et_price.setError(getString(R.string.course_price_cant_be_zero),
                        AppUtils.getDrawable(R.drawable.ic_error_red, this))

                tv_title_internet_charges_info.text = getString(R.string.label_internet_charges_info)
            }
        }
    }

    /**
     * The reseller share is the larger of base × sharePercent and the resale minPrice; a tie takes
     * minPrice. For example, base 800 at 0.2 gives 160, but a minPrice of 200 raises it to 200,
     * leaving 600 for the tutor. The tutor share is shown as 0 rather than below it.
     */
    private fun updateResellerShare(price: Float, courseDiscount: Float) {
        val resellerDiscount = overviewModel?.overViewCourseModel?.priceDetails?.resalePricing?.resellerMinimumPrice?.toFloat() ?: 0f
        var resellerShare = 0f
        val minResellerPrice = overviewModel?.overViewCourseModel?.priceDetails?.resalePricing?.minPrice?.toFloat() ?: 0f
        val basePrice = price - courseDiscount
        if (basePrice * sharePercent > minResellerPrice) {
            resellerShare = basePrice * sharePercent
        } else {
            resellerShare = minResellerPrice
        }
        tv_content_creator_share.text = String.format("%s%.2f /-", getString(R.string.rupee_symbol), resellerShare)
        val tutorShare = basePrice - resellerShare
        if (tutorShare < 0f) {
            tv_your_share.text = String.format("%s%.2f /-", getString(R.string.rupee_symbol), 0f)
        } else {
            tv_your_share.text = String.format("%s%.2f /-", getString(R.string.rupee_symbol), tutorShare)
        }
        // The base price must reach the resale resellerMinimumPrice. If it does not, a message
        // names that amount and priceValid becomes false.
        if (basePrice >= resellerDiscount) {
            priceValid = true
        } else {
            showMessage("${getString(R.string.reseller_selling_price_should_be_greater_than)} ${getString(R.string.rupee_symbol)}$resellerDiscount/-")
            priceValid = false
        }
    }

    /**
     * Recomputes first so priceValid and effectivePrice match the current text. Owners sharing
     * globally then need a minimum price above 0 and a share of 1 to 100; the rest go straight to
     * the restriction checks.
     */
    private fun validateAndSave() {
        updatePriceBreakup()
        if (priceValid) {
            if (isOwn == 1 && cb_global.isChecked) {
                if (et_min_course_price.text.toString().isNotEmpty()) {
                    val minCoursePrice = et_min_course_price.text.toString().toInt()
                    if (et_share_percent.text.toString().isNotEmpty()) {
                        val percent = et_share_percent.text.toString().toInt()
                        var isErrorEnabled = false
                        // Takes the status of the first permission labelled "price", in any case.
                        // A non-zero status skips the check that the minimum price must not exceed
                        // effectivePrice.
                        for (item in resellPermissions) {
                            if (item.label?.lowercase(Locale.getDefault()) == "price") {
                                isErrorEnabled = item.status != 0
                                break
                            }
                        }
                        if (percent !in 1..100) {
                            showMessage(getString(R.string.share_percent_should_be_bw_1_to_100))
                            return
                        }
                        if (minCoursePrice > 0) {
                            if (isErrorEnabled) {
                                validateVideoRestrictions()
                            } else {
                                // For example, a minimum of 900 against an effective price of 816
                                // is rejected.
                                if (minCoursePrice > effectivePrice) {
                                    showMessage(getString(R.string.min_course_price_cant_greater_than_original_effective_price))
                                    return
                                }

                                validateVideoRestrictions()
                            }
                        } else {
                            showMessage(getString(R.string.min_course_price_cant_zero))
                            return
                        }
                    } else {
                        showMessage(getString(R.string.min_course_share_cant_empty))
                        return
                    }
                } else {
                    showMessage(getString(R.string.min_course_price_cant_empty))
                    return
                }
            } else {
                validateVideoRestrictions()
            }
        } else {
            // A reseller's price below the required minimum moves focus back to the price field.
            if (isReselling == 1) {
                et_price.requestFocus()
            }
        }
    }

    /**
     * With restrictions on, each checked limit must be valid, and at least one must be checked. An
     * empty or zero count stops, and a checked duration with no picked value stops. The counter
     * tells whether any limit passed.
     */
    private fun validateVideoRestrictions() {
        if (sw_video_restriction.isChecked) {
            var selectedErrorRestriction = 0
            if (cb_max_no_view.isChecked) {
                if (et_no_of_views.text.toString().isEmpty()) {
                    selectedErrorRestriction++
                    showMessage(getString(R.string.max_no_of_view_cant_empty))
                    return
                } else if (et_no_of_views.text.toString().toInt() > 0) {
                    selectedErrorRestriction++
                } else {
                    showMessage(getString(R.string.max_no_of_view_cant_zero))
                    return
                }
            }
            if (cb_max_duration.isChecked) {
                if (maxDuration != -1L) {
                    selectedErrorRestriction++
                } else {
                    showMessage(getString(R.string.max_duration_cant_empty))
                    return
                }
            }
            if (selectedErrorRestriction == 0) {
                showMessage(getString(R.string.please_input_atleast_one_restriction))
                return
            }
            saveCourse()
        } else {
            saveCourse()
        }
    }

    /**
     * Replaces the picker's choices; null leaves them empty.
     */
    override fun onCategoriesFetched(categories: ArrayList<CategoryResponseModel.CategoryResponse>?) {
        selectedCategories.clear()
        if (categories != null) {
            selectedCategories.addAll(categories)
        }
    }

    /**
     * Compares the ratio rounded to two places with "1.33". For example, 1200 × 900 gives "1.33"
     * and the green message, while 1280 × 720 gives "1.78" and the warning. Locale.US keeps the
     * decimal point so the comparison holds in any locale.
     */
    private fun onCoverRatioMeasured(aspectRatio: Float) {
        val format = String.format(Locale.US, "%.2f", aspectRatio)
        if (format == "1.33") {
            showCourseInfo(getString(R.string.image_fits_perfectly_course_msg), R.color.green_text
                    , R.drawable.ic_check_circle, R.color.green_approved)
        } else showCourseInfo(getString(R.string.image_not_good_course_msg), R.color.yellow_warning_text
                , R.drawable.ic_alert_dialog, R.color.yellow_warning)
    }

    /**
     * The duration picker opens only while both the restriction switch and the duration box are
     * on.
     */
    private fun onVideoRestrictionClick() {
        if (sw_video_restriction.isChecked && cb_max_duration.isChecked) {
            showVideoDurationPicker()
        }
    }

    /**
     * Closes the sheet, then opens the picker at once if storage and camera permissions are held.
     * Otherwise it requests them under 346, and onPermissionResult opens the picker after they are
     * granted.
     */
    private fun onUploadImageClick() {
        optionsDialog?.dismiss()
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.CAMERA)) {
            openFilePicker()
        } else {
            val permissions = presenter.getPermissionRequests(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            requestAppPermissions(346, *permissions)
        }
    }

    /**
     * Clears both the local path and the remote URL, so a later save sends an empty imageUrl.
     */
    private fun onDeleteImageClick(deleteView: TextView) {
        optionsDialog?.dismiss()
        localImagePath = ""
        coverUrl = ""
        iv_course_cover.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.course_placeholder))
        showToast(deleteView.context.getString(R.string.image_removed_successfully))
        val message = getString(R.string.recommended_image_edit_course_msg)
        showCourseInfo(message, R.color.color_666666
                , R.drawable.ic_info, R.color.color_666666)
    }

    /**
     * Runs each time the sheet opens, so delete is offered only while a remote cover URL is set.
     */
    private fun onOptionsSheetShown(delete: TextView?, dialogInterface: DialogInterface?) {
        if (coverUrl.isEmpty()) {
            delete?.visibility = View.GONE
        } else {
            delete?.visibility = View.VISIBLE
        }
    }

    private fun onCategoriesCloseClick() {
        categoriesDialog?.dismiss()
    }

    /**
     * The picker starts at the stored date and cannot go before today. Picking updates the
     * calendar and the label, and that label text is what validateInputs checks and saveCourse
     * sends as fixedExpiryDate.
     */
    fun onSelectDateClicked() {
        val datePickerFragment = DatePickerFragment()
        expiryCalendar?.let { calendar ->
            datePickerFragment.setDate(
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH))
            datePickerFragment.setMinDate(Calendar.getInstance().timeInMillis)
            datePickerFragment.setOnDateSetListener { year, month, dayOfMonth ->
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.MONTH, month)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                tv_date_expiry.text = DateUtils.formatDate(expiryCalendar?.time, resources.getString(R.string.date_format_course_edit))
            }
        }
        datePickerFragment.show(supportFragmentManager, DatePickerFragment.TAG)
    }


    /**
     * Built once and reused on every cover tap. Upload and delete route to their handlers, and the
     * show listener decides whether delete is visible.
     */
    private fun setupImageBottomSheet() {
        optionsDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_bottomsheet_chats_new, null)
        val upload = view.findViewById<TextView>(R.id.tv_option_1)
        val delete = view.findViewById<TextView>(R.id.tv_option_2)
        val cancel = view.findViewById<TextView>(R.id.tv_cancel)
        upload.text = getText(R.string.label_upload_image)
        upload.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_upload_gray, 0, 0, 0)
        upload.visibility = View.VISIBLE
        upload.setOnClickListener { onUploadImageClick() }
        delete.text = getText(R.string.label_delete_image)
        delete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new, 0, 0, 0)
        delete.visibility = View.VISIBLE
        delete.setOnClickListener {
            onDeleteImageClick(delete)
        }
        cancel.setOnClickListener {
            optionsDialog?.dismiss()
        }
        optionsDialog?.setOnShowListener {
            onOptionsSheetShown(delete, it)
        }
        optionsDialog?.setContentView(view)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1235 -> {
                if (resultCode == RESULT_OK) {
                    // Handles the subcategory selection from either the adapter or
                    // showSubCategorySelection.
                    if (data != null && data.getParcelableArrayListExtra<NameId>("param_selected_items") != null) {
                        val selectedItems = data.getParcelableArrayListExtra<NameId>("param_selected_items")
                        val categoryId = data.getIntExtra("PARAM_CAT_ID", -1)
                        val pos = data.getIntExtra("PARAM_POS", -1)
                        // Both the category id and the row position must come back, so the adapter
                        // updates the correct row.
                        if (categoryId != -1 && pos != -1) {
                            categoryAdapter?.setSubCategories(pos, selectedItems as ArrayList<NameId>)
                        }
                    }
                }
            }
            12323 -> {
                // Only a non-empty returned list replaces the current permissions.
                if (resultCode == RESULT_OK && data != null && data.getParcelableArrayListExtra<ResellPermissionModel>("PARAM_PERMISSIONS_LIST") != null && data.getParcelableArrayListExtra<ResellPermissionModel>("PARAM_PERMISSIONS_LIST")?.isNotEmpty() == true) {
                    resellPermissions.clear()
                    resellPermissions.addAll(data.getParcelableArrayListExtra<ResellPermissionModel>("PARAM_PERMISSIONS_LIST") ?: emptyList())
                }
            }
            233 -> {

                // Handles the picked photos. With several entries the last one wins. Decoding with
                // inJustDecodeBounds reads only the width and height, which feed the same ratio
                // check used for the remote cover.
                if (resultCode == RESULT_OK && data != null && data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS") != null) {
                    val selectedPhotos = data.getParcelableArrayListExtra<Uri>("SELECTED_PHOTOS")
                    if (selectedPhotos.isNullOrEmpty()) return
                    for (path in selectedPhotos) {

                        localImagePath = FileUtils.getFilePath(this@EditCourseActivity, path.toString())

                    }

                    ImageLoader.loadImage(iv_course_cover, localImagePath)
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(File(localImagePath).absolutePath, options)
                    val imageHeight = options.outHeight
                    val imageWidth = options.outWidth
                    val aspectRatio = imageWidth.toFloat() / imageHeight
                    checkCoverAspectRatio(aspectRatio)
                }
            }
        }
    }


    /**
     * Builds the update body from the form. Switches become 1 or 0, validity, price, restrictions,
     * sharing and categories are added, and the body is passed to the presenter directly or after
     * the cover upload.
     */
    fun saveCourse() {
        val jsonObject = JsonObject()
        val shareAbleObject = JsonObject()
        val getMaxVideoRestriction = JsonObject()
        val jsonObjectCM = JsonObject()

        jsonObject.addProperty("courseId", courseId)
        jsonObject.addProperty("isWebVideoAllowed", if (sw_enable_web.isChecked) 1 else 0)
        jsonObject.addProperty("isShareable", if (cb_global.isChecked) 1 else 0)
        jsonObject.addProperty("isVideoRestricted", if (sw_video_restriction.isChecked) 1 else 0)
        jsonObject.addProperty("isTaxEnabled", if (sw_tax_details.isChecked) 1 else 0)
        jsonObject.addProperty("ifFeeHandledByTutor", if (sw_internet_charges.isChecked) 1 else 0)
        jsonObject.addProperty("name", et_course_name.text.toString().trim())
        jsonObject.addProperty("description", et_course_description.text.toString().trim())
        jsonObject.addProperty("isSamplingEnabled", if (sw_enable_sampling.isChecked) 1 else 0)
        jsonObject.addProperty("isDocDownloadable", if (sw_enable_pdf_download.isChecked) 1 else 0)
        jsonObject.addProperty("isPhysicalDeliveryEnabled", sw_offline_shipment.isChecked.asInt())
        // Sends 0 days while the tentative-delivery box is unchecked.
        jsonObject.addProperty("tentativeDeliveryDays", if(cb_tentative_delivery.isChecked)selectedTentativeDays.id else 0)
        // Each validity branch sets all five validity fields, so the body always carries a
        // consistent set. A relative value must be above 0, and an unset type returns without
        // saving.
        when (validityType) {
            0 -> {
                if (et_value.text.toString().isEmpty()
                        || et_value.text.toString().toInt() <= 0) {
                    return
                }
                jsonObject.addProperty("dateValue", et_value.text.toString().toInt())
                jsonObject.addProperty("dateType", (spinner_type_date.selectedItem as NameId).id)
                jsonObject.addProperty("isExpiryFixed", 0)
                jsonObject.addProperty("fixedExpiryDate", "")
                jsonObject.addProperty("lifetime", 0)
            }
            1 -> {
                jsonObject.addProperty("isExpiryFixed", 1)
                jsonObject.addProperty("fixedExpiryDate", tv_date_expiry.text.toString())
                jsonObject.addProperty("dateValue", 0)
                jsonObject.addProperty("dateType", 0)
                jsonObject.addProperty("lifetime", 0)
            }
            2 -> {
                jsonObject.addProperty("lifetime", 1)
                jsonObject.addProperty("dateValue", 0)
                jsonObject.addProperty("dateType", 0)
                jsonObject.addProperty("isExpiryFixed", 0)
                jsonObject.addProperty("fixedExpiryDate", "")
            }
            else -> {
                return
            }
        }
        val price = et_price.text.toString().toFloat()
        val discount = if (et_discount.text.toString()
                        .isNotEmpty()
        ) et_discount.text.toString().toFloat() else 0f
        if (et_price.text.toString()
                        .isNotEmpty()
        ) {

            jsonObject.addProperty("price", price)
            jsonObject.addProperty("discount", discount)

            // Marks the update as coming from a reseller when the overview says so.
            if (overviewModel != null && overviewModel?.overViewCourseModel?.metadata?.isReselling == 1)
                jsonObject.addProperty("isResellerUpdated", 1)
            getMaxVideoRestriction.addProperty("updateExistingVideo", if (cb_update_existing.isChecked) 1 else 0)
            // -1 means no limit for both the view count and the duration, matching how
            // showOverview reads them back.
            getMaxVideoRestriction.addProperty("maxCount", if (cb_max_no_view.isChecked && sw_video_restriction.isChecked && et_no_of_views.text.toString()
                            .isNotEmpty()) et_no_of_views.text.toString()
                    .toInt() else -1)
            getMaxVideoRestriction.addProperty("maxDuration", if (cb_max_duration.isChecked && sw_video_restriction.isChecked) maxDuration else -1L)
            // Minimum price and share are sent as 0 unless global sharing is on and the field has
            // text.
            shareAbleObject.addProperty("minPrice", if (cb_global.isChecked && et_min_course_price.text.toString()
                            .isNotEmpty()) et_min_course_price.text.toString()
                    .toInt() else 0)
            shareAbleObject.addProperty("priceShare", if (cb_global.isChecked && et_share_percent.text.toString()
                            .isNotEmpty()) et_share_percent.text.toString()
                    .toInt() else 0)

            // Each permission goes into the same sharedPermissions object as key → status.
            resellPermissions.forEach { permission ->
                shareAbleObject.addProperty(permission.key, permission.status)
            }

            // Counts rows from 1 so the error can name the row that still has no category.
            var pos = 0
            categoryAdapter?.getCategories().let {
                if (it.isNullOrEmpty()) {
                    showMessage(getString(R.string.atleast_one_category_required))
                    return
                }
                for (category in it) {
                    pos += 1
                    // Each real category row adds its item id → list of subcategory ids, for
                    // example "12": [4, 7]. A row whose item id is -1 stops the save with its
                    // position. A row without a subcategory list is left out.
                    if (Integer.parseInt(category.itemId) != -1) {
                        val subCat = category.subCat ?: continue
                        val listIds = Gson().toJsonTree(subCat.map { subCategory ->
                            subCategory.id
                        },
                                object : TypeToken<ArrayList<Int?>?>() {}.type)
                        jsonObjectCM.add(category.itemId, listIds.asJsonArray)
                    } else {
                        showMessage(getString(R.string.please_select_category_count, pos))
                        return
                    }
                }

            }

            jsonObject.add("categoryMap", jsonObjectCM)
            jsonObject.add("sharedPermissions", shareAbleObject)
            jsonObject.add("videoRestrictions", getMaxVideoRestriction)
            // A locally picked cover is uploaded first, and its URL is added in the upload
            // callback.
            if (localImagePath.isNotEmpty()) {
                uploadImage(localImagePath, jsonObject)
            } else {
                jsonObject.addProperty("imageUrl", coverUrl)
                if (::presenter.isInitialized) {
                    presenter.updateCourse(jsonObject)
                }
            }
        } else showMessage(getString(R.string.price_cant_empty))
    }

    /**
     * Reports success to the caller with RESULT_OK and closes the screen.
     */
    override fun onCourseUpdated() {
        showMessage(getString(R.string.course_details_updated))
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * Shows loading, then checks the file size before uploading. A failed check hides loading and
     * shows the size message.
     */
    private fun uploadImage(localImagePath: String, jsonObject: JsonObject) {
        val file = File(localImagePath)
        showLoading()
        val isCoverSizeValid = FileUtils.isFileSizeValid(file)
        if (!isCoverSizeValid) {
            hideLoading()
            showToast(getString(R.string.profile_pic_should_be_1_10mb))
            return
        }
        uploadCoverImage(file, jsonObject)

    }


    /**
     * On success, the uploaded URL becomes imageUrl and the update is sent. On failure, hiding
     * loading and the error toast are posted through handler.
     */
    private fun uploadCoverImage(file: File, jsonObject: JsonObject) {
        FileUploadTask(file, presenter.getDataManager()).apply {
            setCallback(object : UploadCallback {
                override fun onProgress(progress: Long?) {
                }

                override fun onSuccess(attachment: Attachment) {
                    hideLoading()
                    jsonObject.addProperty("imageUrl", attachment.url)
                    presenter.updateCourse(jsonObject)
                }

                override fun onFailure(exception: Exception) {
                    handler?.post {
                        hideLoading()
                        showToast(getString(R.string.error_uploading_picture))
                    }
                }

            })
        }.execute()
    }

    /**
     * Numbers the sections 1 to 6 and makes the edit-permissions link visible. showOverview later
     * hides the link and renumbers the sections for non-owners.
     */
    private fun setupSectionHeaders() {
        ll_header_course_details.findViewById<TextView>(R.id.tv_section_no).text = "1"
        ll_header_course_details.findViewById<TextView>(R.id.tv_section_name)
                .setText(R.string.label_course_details)
        ll_header_course_sharing.findViewById<TextView>(R.id.tv_section_no).text = "2"
        ll_header_course_sharing.findViewById<TextView>(R.id.tv_section_name)
                .setText(R.string.label_course_sharing)
        ll_header_course_sharing.findViewById<TextView>(R.id.tv_section_edit_permission)
                .setText(R.string.edit_permissions)
        ll_header_course_sharing.findViewById<TextView>(R.id.tv_section_edit_permission).visibility = View.VISIBLE
        ll_header_course_offline_shipment.findViewById<TextView>(R.id.tv_section_no).text = "3"
        ll_header_course_offline_shipment.findViewById<TextView>(R.id.tv_new_label).visibility = View.VISIBLE
        ll_header_course_offline_shipment.findViewById<TextView>(R.id.tv_section_name).text =
            getString(R.string.course_offline_material)
        ll_header_course_restriction.findViewById<TextView>(R.id.tv_section_no).text = "4"
        ll_header_course_restriction.findViewById<TextView>(R.id.tv_section_name)
                .setText(R.string.label_course_video_restriction)
        ll_header_course_sampling.findViewById<TextView>(R.id.tv_section_no).text = "5"
        ll_header_course_sampling.findViewById<TextView>(R.id.tv_section_name)
                .setText(R.string.preview_course)
        ll_header_course_pdf_download.findViewById<TextView>(R.id.tv_section_no).text = "6"
        ll_header_course_pdf_download.findViewById<TextView>(R.id.tv_section_name)
                .setText(R.string.offline_access_permission)
    }


    /**
     * Same two-decimal test against "1.33" as onCoverRatioMeasured, applied to a photo picked on
     * the device.
     */
    private fun checkCoverAspectRatio(aspectRatio: Float) {
        val format = String.format(Locale.US, "%.2f", aspectRatio)
        if (format == "1.33") {
            showCourseInfo(getString(R.string.image_fits_perfectly_course_msg), R.color.green_text, R.drawable.ic_check_circle, R.color.green_approved)
        } else {
            showCourseInfo(getString(R.string.image_not_good_course_msg), R.color.yellow_warning_text, R.drawable.ic_alert_dialog, R.color.yellow_warning)
        }
    }


    /**
     * Sets the cover hint text and colour, and tints the icon with a multiply filter.
     */
    private fun showCourseInfo(message: String, color: Int, drawable: Int, colorfilter: Int) {
        tv_course_info.text = message
        tv_course_info.setTextColor(ContextCompat.getColor(this, color))
        iv_course_info.setImageResource(drawable)
        iv_course_info.setColorFilter(ContextCompat.getColor(this, colorfilter), PorterDuff.Mode.MULTIPLY)
    }

    /**
     * Builds a new sheet each time. The selected id is matched against the offered categories, and
     * the match replaces the tapped row at pos in categoryAdapter.
     */
    private fun showCategoryPicker(
            selectedCategories: ArrayList<CategoryResponseModel.CategoryResponse>,
            pos: Int
    ) {
        categoriesDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.layout_categories_bottom_sheet_list, null)
        val rvCategories = view.findViewById<RecyclerView>(R.id.rv_categories)
        val close = view.findViewById<ImageView>(R.id.close)
        rvCategories.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvCategories.adapter = SelectSingleItemAdapterNew(this, selectedCategories, false, object : SelectSingleItemAdapterNew.OnItemSelectListener {
            override fun onItemSelected(id: String?) {
                categoriesDialog?.dismiss()
                selectedCategories.forEach { selected ->
                    if (!id.isNullOrEmpty() && selected.id == id.toInt()) {
                        categoryAdapter?.replaceCategory(pos, selected)
                    }
                }
            }
        })
        close.setOnClickListener {
            onCategoriesCloseClick()
        }
        categoriesDialog?.setContentView(view)
        categoriesDialog?.show()
    }

    /**
     * Starts the picker at 0 hours 1 minute and stores the choice in milliseconds. For example, 1
     * hour 30 minutes gives (60 + 30) × 60000 = 5,400,000.
     */
    private fun showVideoDurationPicker() {
        val durationPickerFragment = DurationPickerFragment()
        if (expiryCalendar != null) {
            durationPickerFragment.setInitialTime(0, 1, true)
            durationPickerFragment.setTimeSetListener { hourOfDay, minute ->
                maxDuration = ((hourOfDay * 60 + minute) * 60000).toLong()
                setMaxDurationText("$hourOfDay Hr :$minute Min")
            }
            durationPickerFragment.show(supportFragmentManager, DurationPickerFragment.TAG)
        }
    }

    /**
     * If the switch or box was turned off meanwhile, the picked duration is dropped back to -1.
     */
    private fun setMaxDurationText(duration: String) {
        if (sw_video_restriction.isChecked && cb_max_duration.isChecked) {
            tv_max_views.text = duration
        } else {
            maxDuration = -1L
        }
    }

    /**
     * The toolbar up arrow behaves like back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns null, so no view model is supplied.
     */
    override fun getBaseViewModel(): Any? = null

    /** The picker opens once the permissions asked for under 346 are granted. */
    override fun onPermissionResult(requestCode: Int, isGranted: Boolean) {
        if (requestCode == 346 && isGranted) openFilePicker()
    }

}
