/*
 * Lets a tutor pick the courses a coupon applies to, or view the courses a coupon covers, as one
 * step of creating or editing a coupon. onCreate reads the coupon JSON, the coupon type and the
 * edit flags from the intent. applyScreenState then sets up the layout and the selectable flag,
 * and the adapter is built and the first paged fetch goes out through the presenter, which answers
 * through the CouponCourseDetailsView callbacks. Search, filter and paging fetches all reuse
 * searchTerm, baseFilters and selectedFilters. Select, check, search, filter and submit actions
 * are appended to analyticsRelay, which is then attached to the coupon model or sent to
 * updateCouponCourses.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCourseDetails

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import co.valmera.mark.R
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import shared.app.core.utils.AnalyticsTracker as AnalyticsHelper2
import core.app.base.bus.events.CouponCreatedEvent
import co.valmera.app.ui.base.ActivityComponent
import app.shared.core.ui.common.store.filter.FilterBottomSheet
import app.shared.core.ui.common.store.filter.FilterItem
import app.shared.core.ui.common.store.filter.GenericFilters
import core.app.base.ui.tutor.coupon.courses.CourseListAdapter
import core.app.base.ui.tutor.coupon.courses.CouponCourseDetailsPresenter
import core.app.base.ui.tutor.coupon.courses.CouponCourseDetailsView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.coupon_course_details.*
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Acts as the presenter's view, receiving course, filter and coupon results, and as the adapter's
 * listener for course taps and check changes.
 */
class CouponCourseDetails : BaseActivity(), CourseListAdapter.CourseListener, CouponCourseDetailsView {

    private var isCourseEdit: Boolean = false
    /**
     * Created in setupSearch after the text listener is registered, so text changes before that
     * point are dropped by the safe call.
     */
    private var searchSubject: PublishSubject<String>? = null
    /**
     * Set only in course-edit mode. It is preferred over couponModel's code when fetching and
     * updating the coupon.
     */
    private var couponCode: String? = null
    var savedCouponModel: CouponCreateModel? = null
    /**
     * Only read in onSearchTextChanged, where it goes into a local map.
     */
    private var tabCategoryId: Int? = -1
    /**
     * Parsed from the PARAM_COUPON_BUNDLE extra. prepareCouponModel mutates this same instance
     * before it is sent on.
     */
    private var couponModel: CouponCreateModel? = null
    private var isEditMode: Boolean = false
    private var skipMenuItem: MenuItem? = null
    private var tabCategoryName: String? = null
    private var filterList = ArrayList<FilterItem>()
    private var selectedFilters = HashMap<String, String>()
    private var tabQueryParam: String = ""
    private var filterBottomSheet: FilterBottomSheet? = null
    private var couponType: String = ""
    /**
     * Decided by applyScreenState before setupCourseList reads it. It controls whether the adapter
     * shows checkboxes and whether the coupon's existing courses are fetched.
     */
    private var selectable: Boolean = false
    private var editMinCartValue: Float = 0f
    private var searchDisposable: Disposable? = null
    /**
     * Upper bound used when building the price-range filter string. It keeps this default until
     * onGenericFiltersLoaded finds a PRICE RANGE filter, so ranges written earlier in onCreate
     * still carry the default.
     */
    private var maxPriceRange: String ="2000000"
    /**
     * Whole-number lower bound of the price-range filter, e.g. "499" gives "[499,2000000]".
     */
    private var minimumCartValue: String ="0"
    var searchTerm: String? = null
    private var courseAdapter: CourseListAdapter? = null

    @Inject
    lateinit var presenter: CouponCourseDetailsPresenter<CouponCourseDetailsView>

    /**
     * Fixed filters sent with every fetch, filled in onCreate before the first request.
     */
    private var baseFilters = HashMap<String, String>()

    val gson = Gson()
    /**
     * Ordered log of JSON objects, each with "event" and "data" keys. Entries are only ever
     * appended, so the array holds everything done on this screen, in order, since onCreate.
     */
    private var analyticsRelay = JsonArray()

    companion object {
        const val PARAM_COUPON_BUNDLE = "PARAM_COUPON_BUNDLE"
        const val PARAM_COUPON_TYPE = "PARAM_COUPON_TYPE"
        const val PARAM_MINIMUM_CART_VALUE = "PARAM_MINIMUM_CART_VALUE"
        // These four values, plus COUPON_DETAILS_SCREEN and SPECIFIC_COURSE_EDIT, are the screen
        // types that applyScreenState and onSubmitClick switch on via the PARAM_COUPON_TYPE extra.
        const val PUBLIC_STUDENT_ALL_COURSES = "PUBLIC_STUDENT_ALL_COURSES"
        const val PUBLIC_STUDENT_SPECIFIC_COURSES = "PUBLIC_STUDENT_SPECIFIC_COURSES"
        const val PRIVATE_STUDENT_SPECIFIC_COURSES = "PRIVATE_STUDENT_SPECIFIC_COURSES"
        const val PRIVATE_STUDENT_ALL_COURSES = "PRIVATE_STUDENT_ALL_COURSES"
        const val PARAM_EDIT_COUPON: String = "PARAM_EDIT_COUPON"
        const val COUPON_DETAILS_SCREEN = "COUPON_DETAILS_SCREEN"
        const val PARAM_COUPON_COURSE_EDIT: String = "PARAM_COUPON_COURSE_EDIT"
        const val SPECIFIC_COURSE_EDIT: String = "SPECIFIC_COURSE_EDIT"
        const val SUBMIT = "SUBMIT"
        const val SELECT_ALL = "SELECT_ALL"
        const val DESELECT_ALL = "DESELECT_ALL"
        const val CHECK = "CHECK"
        const val UNCHECK = "UNCHECK"
        const val SEARCH = "SEARCH"
        const val FILTER = "FILTER"

        const val PARAM_COUPON_CODE: String = "PARAM_COUPON_CODE"
        const val EVENT = "event"
        const val DATA = "data"
        const val TAB_CATEGORY_ID: String = "tabCategoryId"
        const val PRICE_RANGE: String = "priceRange"
        const val FILTER_ID: String = "filterId"
        const val FILTER_PARSE_BOUNDS = 1
        const val GENERIC_FILTER_BOTTOM_SHEET = "GENERIC_FILTER_BOTTOM_SHEET"
        const val PARAM_IS_EDITABLE: String = "PARAM_IS_EDITABLE"
    }

    /**
     * The call order matters: the presenter is injected before anything calls it, and
     * applyScreenState runs before setupCourseList because the adapter reads selectable. Titles
     * set later override earlier ones, so COUPON_DETAILS_SCREEN's title wins over the edit titles,
     * and course edit wins over coupon edit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_course_details)
        // Must run first: every later step calls presenter, a lateinit field that is only assigned
        // here.
        initPresenter()
        setupToolbar()
        // With no PARAM_COUPON_BUNDLE extra Gson returns null, so the block below is skipped and
        // no price filter is preset.
        couponModel = gson.fromJson(intent?.getStringExtra(PARAM_COUPON_BUNDLE), CouponCreateModel::class.java)
        couponType = intent?.getStringExtra(PARAM_COUPON_TYPE) ?: ""
        couponModel?.let {
            // Drops any fraction of the coupon's minimum, e.g. 499.9 becomes "499". This value is
            // both the filter's lower bound and the first logged FILTER event.
            minimumCartValue = it.minimumCartValueAllowed.toInt().toString()
            selectedFilters[PRICE_RANGE] = "[" + minimumCartValue + "," + maxPriceRange + "]"
            sendPriceFilterEvent(minimumCartValue)
        }
        isEditMode = intent?.getBooleanExtra(PARAM_EDIT_COUPON, false) ?: false
        if (isEditMode){
            supportActionBar?.title = getString(R.string.edit_coupon_code)
        }

        // In course-edit mode, the minimum cart value arrives as a String extra, as applyScreenState
        // also reads it.
        isCourseEdit = intent.getBooleanExtra(PARAM_COUPON_COURSE_EDIT, false) ?: false
        if (isCourseEdit){
            supportActionBar?.title = getString(R.string.edit_course_list)
            // A missing or non-numeric extra falls back to 0 and is handed to the adapter as the
            // minimum cart value.
            editMinCartValue = intent.getStringExtra(PARAM_MINIMUM_CART_VALUE)?.toFloatOrNull() ?: 0f
            couponCode = intent.getStringExtra(PARAM_COUPON_CODE)
        }

        // May clear selectedFilters and rewrite the price range set above, for
        // COUPON_DETAILS_SCREEN and SPECIFIC_COURSE_EDIT.
        applyScreenState(couponType)

        // These entries are written before setupCourseList passes baseFilters to the first
        // fetchCourses call. Later fetches pass the same map.
        baseFilters[TAB_CATEGORY_ID] = "1"
        baseFilters[FILTER_ID] = ""

        setupCourseList()
        // An edit starts from the coupon's own courses, ticked and logged
        if (selectable && (isEditMode || isCourseEdit)) presenter.fetchCoupon(couponCode ?: couponModel?.code.orEmpty())
        // Search and the filter sheet are set up after the first fetch, so their later fetches
        // replace that first page instead of appending to it.
        setupFilterButton()
        setupSearch()
        setupFilterSheet()

        // The submit button's effect depends on couponType; see onSubmitClick.
        button.setOnClickListener {
            onSubmitClick(it)
        }
    }

    private fun initPresenter() {
        this.activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Text changes feed a subject that is debounced by 750 ms, so quickly typing "math" produces
     * one fetch for "math" rather than four. Results are observed on the main thread because
     * onSearchTextChanged updates the presenter and the UI.
     */
    private fun setupSearch() {
        val searchDebounceDelay = 750L

        et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Trimmed, so "  math " and "math" search the same term. An empty box also emits,
                // which fetches with an empty term.
                searchSubject?.onNext(s.toString().trim())
            }
        })

        searchSubject = PublishSubject.create()
        // The disposable is kept so onDestroy can stop debounced callbacks once the activity is
        // gone.
        searchDisposable = searchSubject
            ?.debounce(searchDebounceDelay, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({
                onSearchTextChanged(it)
            }, {
                logSearchError(it)
            })
    }

    /**
     * Keeps the term in the searchTerm field so filter changes and paging keep searching the same
     * term. It logs a SEARCH event and fetches with true, which is the value the filter sheet also
     * passes, while the first load and paging pass false. onCoursesLoaded replaces the list when
     * its clearList flag is set and appends otherwise.
     */
    private fun onSearchTextChanged(searchTerm: String) {
        val map = hashMapOf<String, String>()
        map["ACTION"] = "Courses Search"
        map["searchTerm"] = searchTerm
        this.searchTerm = searchTerm
        sendAnalyticsEvent(SEARCH, searchTerm)
        tabCategoryId?.let { map[TAB_CATEGORY_ID] = it.toString() }
        tabCategoryName?.let { map["tabCategoryName"] = it }
        tabQueryParam?.let { map["tabQueryParam"] = it }
        presenter.fetchCourses(true, searchTerm, baseFilters, selectedFilters, null)
    }

    /**
     * Only prints the error. The subscription ends after an error, so later typing triggers no
     * search.
     */
    private fun logSearchError(throwable: Throwable) {
        throwable.printStackTrace()
    }

    /**
     * The sheet returns the full, edited filter list. updateFilterIndicator turns it into
     * selectedFilters entries before the FILTER event is logged and the courses are fetched again.
     * The generic filter definitions are requested here and arrive in onGenericFiltersLoaded.
     */
    private fun setupFilterSheet() {
        filterBottomSheet = FilterBottomSheet()
        filterBottomSheet?.setFilterSelectionListener(object : FilterBottomSheet.FilterSelectionListener {
            override fun onFiltersSelected(filters: ArrayList<FilterItem>) {
                // Replaced rather than merged, so a filter missing from the sheet's list is
                // dropped from filterList.
                filterList.clear()
                filterList.addAll(filters)
                updateFilterIndicator(filterList)
                sendFilterEvent(selectedFilters)
                presenter.fetchCourses(true, searchTerm, baseFilters, selectedFilters, null)
            }
        })
        presenter.fetchGenericFilters(FILTER_PARSE_BOUNDS)
    }


    private fun setupFilterButton() {
        tvFilter.setOnClickListener { showFilterSheet(it) }
    }

    /**
     * Hands the sheet the current filterList, so it opens showing the last applied selections.
     */
    private fun showFilterSheet(view: View) {
        filterBottomSheet?.setFilters(filterList)
        filterBottomSheet?.show(
            supportFragmentManager,
            GENERIC_FILTER_BOTTOM_SHEET
        )
    }

    /**
     * Replaces filterList with the server's filter definitions. It also reads the PRICE RANGE
     * filter's last option, whose name is a comma-separated pair, and takes the part after the
     * last comma as maxPriceRange, e.g. "10000,50000" gives "50000". Any exception while reading,
     * such as from an empty options list, restores the default "2000000".
     */
    override fun onGenericFiltersLoaded(genericFiltersModel: GenericFilters) {
        // Cleared even when the response has no filters, which leaves the sheet empty.
        filterList.clear()
        genericFiltersModel.data?.filters?.let { filterItems ->
            if (filterItems.size > 0) {
                filterList.addAll(filterItems)
            }
            try {
                for (item in filterItems) {
                    if (item.title.equals("PRICE RANGE", true)) {
                        val priceRange = item.options?.let { options ->
                            val name: String = options.last().name
                            name.split(",").last()
                        }
                        priceRange?.let {
                            maxPriceRange = priceRange
                        }
                        // Only the first PRICE RANGE filter, matched case-insensitively, is used.
                        break
                    }
                }
            } catch (e: Exception) {
                maxPriceRange = "2000000"
            }
        }
    }

    /**
     * On a fresh list the select-all label resets, because nothing in the new list has been
     * bulk-selected. A null course list on a fresh load leaves both visibilities unchanged. An
     * empty list shows the no-content view.
     */
    override fun onCoursesLoaded(clearList: Boolean, couponRestrictedCoursesModel: CourseListModel) {
        if (clearList) {
            selectDeselectCourses.text = getString(R.string.select_all)
            couponRestrictedCoursesModel.courseList.courses?.let {
                if (it.size > 0) {
                    rvCourses.visibility = View.VISIBLE
                    ll_no_content.visibility = View.GONE
                    courseAdapter?.setCourses(it)
                } else {
                    rvCourses.visibility = View.GONE
                    ll_no_content.visibility = View.VISIBLE
                }
            }
        } else courseAdapter?.addCourses(couponRestrictedCoursesModel.courseList.courses)
    }

    /**
     * Logs a CHECK for each of the coupon's current course ids before ticking them, so
     * analyticsRelay starts from the coupon's existing course set. With a null coupon nothing is
     * logged and the adapter receives null.
     */
    override fun onCouponLoaded(coupon: CouponListModel?) {
        coupon?.courseIds?.forEach { sendAnalyticsEvent(CHECK, it.toString()) }
        courseAdapter?.check(coupon?.courseIds)
    }

    override fun onCourseChecked(courseId: String) {
        sendAnalyticsEvent(CHECK, courseId)
    }

    override fun onCourseUnchecked(courseId: String) {
        sendAnalyticsEvent(UNCHECK, courseId)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        skipMenuItem = menu.findItem(R.id.option_1)
        skipMenuItem?.title = getString(R.string.skip)
        return true
    }

    /**
     * The Skip item appears only for the two specific-course types. The all-courses, details and
     * course-edit screens hide it.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val myMenuItem = menu?.findItem(R.id.option_1)
        if (couponType.contentEquals(PRIVATE_STUDENT_SPECIFIC_COURSES) || couponType.contentEquals(
                PUBLIC_STUDENT_SPECIFIC_COURSES
            )
        ) {
            myMenuItem?.isVisible = true
        } else {
            myMenuItem?.isVisible = false
        }
        return true
    }

    /**
     * Course taps open the course detail screen by name and id, whatever the checkbox state.
     */
    override fun onCourseClick(mCourse: CourseBaseModel) {
        val intent = Intent(this@CouponCourseDetails, OnlineBatchDetailActivity::class.java)
        intent.putExtra("PARAM_COURSE_NAME", mCourse.name)
        intent.putExtra("PARAM_COURSE_ID", mCourse.id)
        startActivity(intent)
    }

    /**
     * Logs the preset price range as a FILTER event. data is the JSON text of an object, e.g.
     * {"tabCategoryId":"1","priceRange":"[499,2000000]"}, stored as a string property. The upper
     * bound here is always the literal 2000000, even after maxPriceRange changes.
     */
    private fun sendPriceFilterEvent(selectedValue: String) {
        val event = JsonObject()
        event.addProperty(EVENT, FILTER)
        val data = JsonObject()
        data.addProperty(TAB_CATEGORY_ID, "1")
        data.addProperty(PRICE_RANGE, "[" + selectedValue + "," + "2000000" + "]")
        event.addProperty(DATA, data.toString())
        analyticsRelay.add(event)
    }

    /**
     * Drops the first and last character of each value to remove its brackets, e.g. "[500,5000]"
     * becomes "500,5000" and "[math,science]" becomes "math,science". The result goes into data as
     * JSON text, like sendPriceFilterEvent.
     */
    private fun sendFilterEvent(selectedFilters: HashMap<String, String>?) {
        val event = JsonObject()
        event.addProperty(EVENT, FILTER)
        val data = JsonObject()
        data.addProperty(TAB_CATEGORY_ID, "1")
        selectedFilters?.forEach {
            data.addProperty(it.key, it.value.substring(1, it.value.length - 1))
        }
        event.addProperty(DATA, data.toString())
        analyticsRelay.add(event)
    }
    /**
     * A null data is stored as JSON null in the event object.
     */
    private fun sendAnalyticsEvent(event: String, data: String?) {
        val eventObj = JsonObject()
        eventObj.addProperty(EVENT, event)
        eventObj.addProperty(DATA, data)
        analyticsRelay.add(eventObj)
    }

    /**
     * Uses the button label as the selection state. "Select all" selects everything and flips the
     * label; otherwise the selected count is zeroed and the selection cleared. Each tap logs
     * SELECT_ALL or DESELECT_ALL with "true". Wired for SPECIFIC_COURSE_EDIT.
     */
    private fun toggleSelectAll(view: View) {
        if (selectDeselectCourses.text.contentEquals(getString(R.string.select_all))) {
            sendAnalyticsEvent(SELECT_ALL, true.toString())
            selectDeselectCourses.text = getString(R.string.deselect_all)
            courseAdapter?.selectAll() ?: 0
        } else {
            sendAnalyticsEvent(DESELECT_ALL, true.toString())
            selectDeselectCourses.text = getString(R.string.select_all)
            courseAdapter?.setSelectedCount(0)
            courseAdapter?.clearSelection() ?: 0
        }

    }

    /**
     * Same steps as toggleSelectAll; wired for PUBLIC_STUDENT_SPECIFIC_COURSES.
     */
    private fun toggleSelectAllPublic(view: View) {
        if (selectDeselectCourses.text.contentEquals(getString(R.string.select_all))) {
            sendAnalyticsEvent(SELECT_ALL, true.toString())
            selectDeselectCourses.text = getString(R.string.deselect_all)
            courseAdapter?.selectAll() ?: 0
        } else {
            sendAnalyticsEvent(DESELECT_ALL, true.toString())
            selectDeselectCourses.text = getString(R.string.select_all)
            courseAdapter?.setSelectedCount(0)
            courseAdapter?.clearSelection() ?: 0
        }
    }

    /**
     * Same steps as toggleSelectAll; wired for PRIVATE_STUDENT_SPECIFIC_COURSES.
     */
    private fun toggleSelectAllPrivate(view: View) {
        if (selectDeselectCourses.text.contentEquals(getString(R.string.select_all))) {
            sendAnalyticsEvent(SELECT_ALL, true.toString())
            selectDeselectCourses.text = getString(R.string.deselect_all)
            courseAdapter?.selectAll() ?: 0
        } else {
            sendAnalyticsEvent(DESELECT_ALL, true.toString())
            selectDeselectCourses.text = getString(R.string.select_all)
            courseAdapter?.setSelectedCount(0)
            courseAdapter?.clearSelection() ?: 0
        }
    }

    /**
     * Private types continue to student selection, carrying the model as JSON together with the
     * edit flag. Public types create or update the coupon directly. Course edit sends only the
     * logged actions with the coupon code. COUPON_DETAILS_SCREEN has no branch, and its button
     * container is hidden.
     */
    private fun onSubmitClick(view: View) {

        when (couponType) {
            PRIVATE_STUDENT_SPECIFIC_COURSES -> {
                val intent = Intent(this@CouponCourseDetails, CouponStudentSelection::class.java)
                savedCouponModel = prepareCouponModel()
                intent.putExtra(PARAM_COUPON_BUNDLE, gson?.toJson(savedCouponModel))
                intent.putExtra(PARAM_EDIT_COUPON, isEditMode)
                startActivity(intent)
            }
            PUBLIC_STUDENT_SPECIFIC_COURSES -> {
                presenter.createCoupon(prepareCouponModel(), isEditMode)
            }
            PUBLIC_STUDENT_ALL_COURSES -> {
                presenter.createCoupon(prepareCouponModel(), isEditMode)
            }
            SPECIFIC_COURSE_EDIT -> {
                // Without a coupon code, course edit does nothing and logs no SUBMIT.
                val coupon = couponCode ?:return
                sendAnalyticsEvent(SUBMIT, true.toString())
                presenter.updateCouponCourses(analyticsRelay, coupon)
            }
            PRIVATE_STUDENT_ALL_COURSES -> {
                val intent = Intent(this@CouponCourseDetails, CouponStudentSelection::class.java)
                savedCouponModel = prepareCouponModel()
                intent.putExtra(PARAM_COUPON_BUNDLE, gson?.toJson(savedCouponModel))
                intent.putExtra(PARAM_EDIT_COUPON, isEditMode)
                startActivity(intent)
            }
        }
    }

    /**
     * Mutates couponModel in place and returns it, so savedCouponModel and the presenter get the
     * same instance. Without skip, each call first appends a SUBMIT event and then attaches the
     * whole analyticsRelay, so tapping submit twice logs SUBMIT twice. With skip, the course
     * actions are set to null.
     */
    private fun prepareCouponModel(isSkip: Boolean = false): CouponCreateModel? {
        if (isSkip) couponModel?.appliedFiltersCourses = null
        else {
            sendAnalyticsEvent(SUBMIT, true.toString())
            couponModel?.appliedFiltersCourses = analyticsRelay
        }
        return couponModel
    }

    /**
     * A null response only shows an error toast and stays on this screen. Otherwise it logs an
     * edit or create event, tells other screens through the event bus, and opens the coupon's
     * details as editable.
     */
    override fun onCouponCreated(couponDetailsResponse: CouponBaseModel?) {
        if (couponDetailsResponse == null) showToast(getString(R.string.something_went_wrong))
        else {
            if (isEditMode) {
                // Logging failures are swallowed so they cannot stop the toast or the navigation
                // below.
                try {
                    val map = hashMapOf<String, Any?>()
                    map["ACTION"] = "Coupon code edit done"
                    map["couponCode"] = couponModel?.code.toString()
                    AnalyticsHelper2.logEvent(this, map)
                } catch (e: java.lang.Exception) {
                }
                showToast(getString(R.string.coupon_updated_successfully))

            } else {
                try {
                    val map = hashMapOf<String, Any?>()
                    map["ACTION"] = "Coupon code created"
                    AnalyticsHelper2.logEvent(this, map)
                } catch (e: java.lang.Exception) {
                }
                showToast(getString(R.string.coupon_created_successfully))
            }


            (this.applicationContext as ValmeraApplication).eventBus.send(CouponCreatedEvent())

            val intent =
                Intent(this@CouponCourseDetails, CouponDetails::class.java).apply {
                    putExtra(PARAM_COUPON_CODE, (couponModel?.code).toString())
                    putExtra(PARAM_IS_EDITABLE, true)
                }
            startActivity(intent)
        }
    }

    /**
     * Opens the details by the intent's couponCode, the same code used for updateCouponCourses.
     */
    override fun onCouponUpdated(couponDetailsResponse: CouponBaseModel?) {
        if (couponDetailsResponse == null) showError(R.string.something_went_wrong)
        else {
            showToast(getString(R.string.coupon_course_updated))
            startActivity(Intent(this@CouponCourseDetails, CouponDetails::class.java).apply {
                putExtra(PARAM_COUPON_CODE, couponCode)
                putExtra(PARAM_IS_EDITABLE, true)
            })
        }
    }

    /**
     * Exactly one branch runs, chosen by the exact screen name. An unknown name leaves the default
     * layout and selectable false. The details screen is read-only with the price filter from the
     * intent's minimum, and course edit is selectable with that same filter. The other four types
     * only set the button text and the selection controls.
     */
    private fun applyScreenState(screenName: String?) {
        when{
            screenName.equals(COUPON_DETAILS_SCREEN) -> {
                button_container.visibility = View.GONE
                ll_courseSelection.visibility = View.GONE
                tag.visibility = View.GONE
                selectable = false
                supportActionBar?.title = getString(R.string.eligible_courses)
                // The minimum here comes from the intent rather than from the coupon model, and
                // defaults to "0" when absent.
                minimumCartValue = intent?.getStringExtra(PARAM_MINIMUM_CART_VALUE)?:"0"
                // Cleared first so the minimum from the intent replaces the price range onCreate
                // may have set from the coupon model.
                selectedFilters.clear()
                selectedFilters[PRICE_RANGE] = "[" + minimumCartValue + "," + maxPriceRange + "]"
                sendPriceFilterEvent(minimumCartValue)
            }
           screenName.equals(SPECIFIC_COURSE_EDIT) -> {
               button.text = getString(R.string.finish)
               selectedCourses.text = getString(R.string.all_courses)
               ll_course_details.visibility = View.GONE
               minimumCartValue = intent?.getStringExtra(PARAM_MINIMUM_CART_VALUE)?:"0"
               selectDeselectCourses.setOnClickListener {
                   toggleSelectAll(it)
               }
               selectable = true
               selectedFilters.clear()
               selectedFilters[PRICE_RANGE] = "[" + minimumCartValue + "," + maxPriceRange + "]"
               sendPriceFilterEvent(minimumCartValue)
           }
           screenName.equals(PUBLIC_STUDENT_ALL_COURSES) -> {
               button.text = getString(R.string.finish)
               ll_courseSelection.visibility = View.GONE
               selectable = false
           }
           screenName.equals(PRIVATE_STUDENT_ALL_COURSES) -> {
               button.text = getString(R.string.label_next)
               ll_courseSelection.visibility = View.GONE
               selectable = false
           }
           screenName.equals(PUBLIC_STUDENT_SPECIFIC_COURSES) -> {
               button.text = getString(R.string.finish)
               selectedCourses.text = getString(R.string.all_courses)
               ll_course_details.visibility = View.GONE
               selectDeselectCourses.setOnClickListener {
                   toggleSelectAllPublic(it)
               }
               selectable = true
           }
            screenName.equals(PRIVATE_STUDENT_SPECIFIC_COURSES) -> {
                button.text = getString(R.string.label_next)
                selectedCourses.text = getString(R.string.all_courses)
                ll_course_details.visibility = View.GONE
                selectDeselectCourses.setOnClickListener {
                    toggleSelectAllPrivate(it)
                }
                selectable = true
            }
        }
    }

    /**
     * Creates the adapter with an empty list and sends the first page request before the
     * RecyclerView is attached. Course edit uses the minimum parsed from the intent; otherwise the
     * coupon model's minimum is used, which is null when there is no model.
     */
    private fun setupCourseList() {
        courseAdapter = CourseListAdapter(this, ArrayList(), this)
        courseAdapter?.setSelectable(selectable)
        editMinCartValue.let {
            if (isCourseEdit) {
               editMinCartValue.let {
                   courseAdapter?.setMinimumCartValue(it)
               }
            } else courseAdapter?.setMinimumCartValue(couponModel?.minimumCartValueAllowed)
        }
        presenter.fetchCourses(false, searchTerm, baseFilters, selectedFilters, null)
        rvCourses?.let { couponCourseList ->
            couponCourseList.layoutManager = LinearLayoutManager(couponCourseList.context, LinearLayoutManager.VERTICAL, false)
            couponCourseList.adapter = courseAdapter
            // Paging: when the last visible position is the final item, e.g. index 19 of 20, the
            // next page is requested. The isLoading and hasMoreItems checks stop repeated scroll
            // events from sending duplicate requests or fetching past the end.
            couponCourseList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val lastVisibleItemPosition = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    recyclerView.adapter?.let {
                        val maxPosition = it.itemCount
                        if (lastVisibleItemPosition + 1 == maxPosition && !presenter.isLoading() && presenter.hasMoreItems()) {
                            presenter.fetchCourses(false, searchTerm, baseFilters, selectedFilters, null)
                        }
                    }
                }
            })
        }
    }

    /**
     * Sets the default title. onCreate and applyScreenState may replace it afterwards for edit and
     * details screens.
     */
    private fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.create_coupon_code)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.option_1 -> {
                showSkipDialog(couponType)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside. "Assign courses" just closes it. "Skip
     * anyway" builds the model with null course actions: private types continue to student
     * selection, and every other type creates or updates the coupon directly. Skip is only visible
     * for the specific-course types.
     */
    private fun showSkipDialog(couponTypeIntent: String) {
        AlertDialog.Builder(this).setMessage(getString(R.string.coupon_skip_courses))
            .setCancelable(false).setPositiveButton(getString(R.string.assign_courses)) { dialog, _ ->
                dialog?.dismiss()
            }
            .setNegativeButton(getString(R.string.skip_anyway)) { dialog, which ->
                if (couponTypeIntent.contentEquals(PRIVATE_STUDENT_SPECIFIC_COURSES)) {
                    try {
                        val map = hashMapOf<String, Any?>()
                        map["ACTION"] = "Coupon code private course skip click"
                        AnalyticsHelper2.logEvent(this, map)
                    } catch (e: java.lang.Exception) {
                    }
                    val intent =
                        Intent(this@CouponCourseDetails, CouponStudentSelection::class.java)

                    savedCouponModel = prepareCouponModel(true)
                    intent.putExtra(PARAM_COUPON_BUNDLE, gson?.toJson(savedCouponModel))
                    intent.putExtra(PARAM_EDIT_COUPON, isEditMode)
                    startActivity(intent)

                } else {
                    try {
                        val map = hashMapOf<String, Any?>()
                        map["ACTION"] = "Coupon code public course skip click"
                        AnalyticsHelper2.logEvent(this, map)
                    } catch (e: java.lang.Exception) {
                    }
                    presenter.createCoupon(prepareCouponModel(true), isEditMode)
                }
                dialog?.dismiss()
            }.create().let {
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    /**
     * Rebuilds selectedFilters from filterList; the filters argument is not read. Option filters
     * store their selected keys as "[a,b]" with spaces removed, in HashSet order. Range filters
     * are stored only when selectedMax is non-zero and differs from the full bounds, e.g. 0 to
     * 5000 narrowed to 500 to 5000 gives "[500,5000]". Every other item's key is removed, and the
     * filter icon is tinted when any entry remains.
     */
    private fun updateFilterIndicator(filters: java.util.ArrayList<FilterItem>) {
        var isAnyFilterSelected = false

        filterList.forEach { filterItem ->
            if (filterItem.selectedValues.isNotEmpty()) {
                val selectedValues = HashSet(filterItem.selectedValues.keys).toString().replace(" ", "")
                selectedFilters[filterItem.key] = selectedValues
                isAnyFilterSelected = true
            } else if (filterItem.type.equals("range", true)) {
                if (filterItem.selectedMax != 0) {
                    if (filterItem.selectedMin != filterItem.minValue || filterItem.selectedMax != filterItem.maxValue) {
                        selectedFilters[filterItem.key] =
                            "[${filterItem.selectedMin},${filterItem.selectedMax}]"
                        isAnyFilterSelected = true
                    } else selectedFilters.remove(filterItem.key)
                } else selectedFilters.remove(filterItem.key)
            } else selectedFilters.remove(filterItem.key)
        }

        if (isAnyFilterSelected) {
            iv_filter.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary)) // Change color when filters are applied
            dot_view.visibility = View.VISIBLE
        } else {
            iv_filter.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondaryText)) // Reset color when no filters are selected
            dot_view.visibility = View.INVISIBLE
        }
    }

    /**
     * Disposes the search stream before detaching the presenter, so a pending debounced term
     * cannot start a fetch after the view is gone.
     */
    override fun onDestroy() {
        searchDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * Returns null; this screen exposes no component through this method.
     */
    override fun getBaseViewModel(): ActivityComponent? {
        return null
    }

}
