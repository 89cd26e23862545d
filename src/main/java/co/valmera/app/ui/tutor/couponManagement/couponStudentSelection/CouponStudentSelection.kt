/*
 * Lets a tutor choose the students a coupon applies to, from a paged, searchable and filterable
 * list that the presenter fetches and this activity shows through StudentSelectionAdapter. It does
 * not submit a plain list of chosen ids. Each action (filter change, search, check, uncheck,
 * select all, deselect all, submit) is appended in order to eventsArray. That log is attached to
 * the coupon model for create and edit, or passed with the coupon code to updateCouponStudents for
 * a course edit. Intent extras choose the mode, and the details screen is view-only. Presenter
 * results return through the view callbacks below.
 */
package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import app.shared.core.ui.common.store.filter.FilterBottomSheet
import app.shared.core.ui.common.store.filter.FilterItem
import app.shared.core.ui.common.store.filter.GenericFilters
import co.valmera.app.ui.base.ActivityComponent
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import shared.app.core.utils.AnalyticsTracker as AnalyticsHelper2
import co.valmera.mark.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.coupon_student_selection.*
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class CouponStudentSelection : BaseActivity(), CouponStudentSelectionView, StudentSelectionAdapter.StudentSelectionListener {

    /**
     * Created only in setupRecyclerView, so every use is null-safe to cover calls made before
     * that.
     */
    private var adapter: StudentSelectionAdapter? = null

    private var filterSheet: FilterBottomSheet? = null
    /**
     * Holds the filter definitions from onFiltersLoaded, later replaced by the user's choices, and
     * is handed to the sheet each time it opens so earlier choices reappear.
     */
    private val filters = ArrayList<FilterItem>()

    private var searchDisposable: Disposable? = null
    private var searchSubject: PublishSubject<String>? = null

    @Inject
    lateinit var presenter: CouponStudentSelectionPresenter<CouponStudentSelectionView>

    private var aboutStudentDialog: BottomSheetDialog? = null
    /**
     * Counts only the first page-one load, so totalStudents keeps the startup total while
     * selectableCount follows the latest reload.
     */
    private var loadCount = 0
    private var totalStudents = 0
    private var selectableCount = 0
    private var couponModel: CouponCreateModel? = null
    /**
     * Null until the first debounced search, and passed to every fetch so paging and filtering
     * keep the current search.
     */
    private var searchQuery: String? = null
    private var isEditMode = false
    /**
     * False only on the details screen, where the adapter is told not to offer selection.
     */
    private var showSelectAll = true
    private var isCourseEdit = false
    /**
     * Set only in course-edit mode; onSubmitClick and onCouponUpdated depend on it.
     */
    private var couponCode: String? = null
    private var isDetailsScreen = false
    /**
     * Query map built by updateSelectedFilters; cleared filters have their keys removed so old
     * values are not sent again.
     */
    private var selectedFilters: HashMap<String, String> = HashMap()
    private val gson: Gson = Gson()
    /**
     * Ordered action log sent on submit; it always starts with the default FILTER event from
     * sendInitialFilterEvent.
     */
    var eventsArray: JsonArray = JsonArray()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_student_selection)
        // Must run before any presenter call, because presenter is lateinit and is injected here.
        attachViews()
        setupToolbar()


        // The first load uses a null search and an empty filter map, which is the total that
        // onCouponStudentsLoaded stores in totalStudents.
        reloadStudents()
        sendInitialFilterEvent()
        setupFilterButton()
        setupSearch()
        setupFilterSheet()

        // Gson returns null for a null string, so couponModel stays null when the extra is absent.
        couponModel = gson.fromJson(
            intent.getStringExtra("PARAM_COUPON_BUNDLE"),
            CouponCreateModel::class.java
        )
        isEditMode = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)
        isDetailsScreen = intent.getBooleanExtra("COUPON_DETAILS_SCREEN", false)


        if (isEditMode) {
            supportActionBar?.setTitle(getString(R.string.edit_coupon_code))
        }
        isCourseEdit = intent.getBooleanExtra("PARAM_COUPON_COURSE_EDIT", false)
        if (isCourseEdit) {
            supportActionBar?.setTitle(getString(R.string.edit_student_list))
            selectedStudents.text = getString(R.string.select_student)
            couponCode = intent.getStringExtra("PARAM_COUPON_CODE")
        }
        // Runs last, so its title replaces any edit title set above.
        if (isDetailsScreen) {
            button_container.visibility = View.GONE
            title_eligible.visibility = View.VISIBLE
            title_eligible.text = getString(R.string.student_list)
            selectStudentsTag.visibility = View.GONE
            countSelectedLayout.visibility = View.GONE
            showSelectAll = false
            supportActionBar?.setTitle(getString(R.string.eligible_students))
        }

        setupRecyclerView()
        // An edit starts from the coupon's own students, ticked and logged
        if (isEditMode || isCourseEdit) presenter.fetchCoupon(couponCode ?: couponModel?.code.orEmpty())
        selectdeselectStudent.setOnClickListener { onSelectAllClick(it) }
        button.setOnClickListener { onSubmitClick(it) }
    }


    private fun reloadStudents() {
        presenter.fetchStudents(isPageChangeRequired = true, searchKey = searchQuery, filtersMap = selectedFilters)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val skipItem: MenuItem? = menu?.findItem(R.id.option_1)
        // Skip is offered only when creating or editing a coupon, not in course edit or on the
        // details screen.
        skipItem?.isVisible = !isCourseEdit && !isDetailsScreen
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_single_option, menu)

        val skipItem: MenuItem? = menu.findItem(R.id.option_1)
        skipItem?.title = getString(R.string.skip)

        return true
    }

    override fun onDestroy() {
        if (searchDisposable != null && !searchDisposable!!.isDisposed) {
            searchDisposable!!.dispose()
        }
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
                return true
            }
            // The single menu option is the Skip item titled in onCreateOptionsMenu.
            R.id.option_1 -> {
                showSkipDialog()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupFilterButton() {
        tvFilter.setOnClickListener { openFilterSheet(it) }
    }

    private fun openFilterSheet(view: View) {
        filterSheet?.setFilters(filters)
        filterSheet?.show(
            supportFragmentManager,
            "GENERIC_FILTER_BOTTOM_SHEET"
        )
    }

    /**
     * Clears first, so a null or empty response leaves no filters to show.
     */
    override fun onFiltersLoaded(genericFiltersModel: GenericFilters) {
        filters.clear()

        genericFiltersModel.data?.filters?.takeIf { it.size > 0 }
            ?.let { filters.addAll(it) }
    }

    private fun setupRecyclerView() {
        val recyclerView = recyclerView

        adapter = StudentSelectionAdapter(this) { showStudentSummary() }
        adapter?.showSelection(showSelectAll)

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // Paging trigger: with 20 items, a last visible index of 19 gives 19 + 1 == 20, so the
        // next page is requested unless a load is running or no pages remain.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val position = layoutManager.findLastVisibleItemPosition()
                if (recyclerView.adapter != null && (position + 1) == recyclerView.adapter?.itemCount) {
                    if (!presenter.isLoading() && presenter.canLoadMore()) {
                        // isPageChangeRequired false makes onCouponStudentsLoaded append the page
                        // instead of replacing the list.
                        presenter.fetchStudents(
                            isPageChangeRequired = false,
                            searchKey = searchQuery,
                            filtersMap = selectedFilters
                        )
                    }
                }
            }
        })
    }

    override fun onCouponStudentsLoaded(
        isPageChangeRequired: Boolean,
        couponSelectionModel: CouponSelectionResponse
    ) {
        // A page-one load replaces the list. Example: startup total 120 sets totalStudents and
        // selectableCount to 120; a later filter returning 30 sets only selectableCount to 30.
        if (isPageChangeRequired) {
            if (loadCount == 0) {
                ++loadCount
                totalStudents = couponSelectionModel.data()?.totalCount() ?: 0
                selectableCount = totalStudents
            } else
                selectableCount = couponSelectionModel.data()?.totalCount() ?: 0
            adapter?.selectedCount()
            adapter?.setStudents(couponSelectionModel.data()?.students())
            // The label goes back to select-all because the new list starts unselected;
            // onSelectAllClick decides its action from this text.
            selectdeselectStudent.text = getString(R.string.select_all)
            selectedStudents.text = getString(R.string.eligible_students)
            if (isDetailsScreen) {
                title_eligible.text = getString(R.string.student_list_num, totalStudents)
            }
        } else adapter?.addStudents(couponSelectionModel.data()?.students())
    }

    private fun attachViews() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    private fun setupFilterSheet() {
        filterSheet = FilterBottomSheet()
        presenter.fetchFilters()
        // On apply, copies the chosen filters, rebuilds the query map, logs a FILTER event, then
        // reloads page one with the current search.
        filterSheet?.setFilterSelectionListener(object : FilterBottomSheet.FilterSelectionListener {
            override fun onFiltersSelected(filters: ArrayList<FilterItem>) {
                this@CouponStudentSelection.filters.clear()
                this@CouponStudentSelection.filters.addAll(filters)
                updateSelectedFilters(this@CouponStudentSelection.filters)
                sendFilterEvent(selectedFilters)
                presenter.fetchStudents(
                    isPageChangeRequired = true,
                    searchKey = searchQuery,
                    filtersMap = selectedFilters
                )
            }
        })
    }


    private fun setupSearch() {
        et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke is pushed; the debounce below decides which text reaches the
                // presenter.
                searchSubject?.onNext(s.toString().trim())
            }
        })
        searchSubject = PublishSubject.create()
        // Emits only after 750 ms without typing, so quickly typing "math" triggers one fetch. An
        // error is only printed, and in Rx it ends this subscription.
        searchDisposable = searchSubject!!.debounce(
            750, // specify your delay in milliseconds
            TimeUnit.MILLISECONDS
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ text ->
                onSearchQuery(text)
            }, { t ->
                logError(t)
            })
    }

    private fun onSearchQuery(text: String) {
        searchQuery = text
        // The SEARCH event is logged before the reload, keeping the log in the order the user
        // acted.
        sendEvent("SEARCH", text)
        presenter.fetchStudents(isPageChangeRequired = true, searchKey = searchQuery, filtersMap = selectedFilters)
    }


    private fun logError(t: Throwable?) {
        t?.printStackTrace()
    }

    private fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.create_coupon_code))
    }

    private fun showSkipDialog() {
        // Not cancelable, so the user must either return to selection or skip.
        val builder = AlertDialog.Builder(this)
            .setMessage(getString(R.string.coupon_skip_students))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.select_student_caps)) { dialog, _ -> dismissDialog(dialog) }
            .setNegativeButton(getString(R.string.skip_anyway)) { dialog, _ -> skipStudentSelection(dialog) }


        val alertDialog = builder.create()
        if (!alertDialog.isShowing()) {
            alertDialog.show()
        }
    }

    private fun dismissDialog(dialog: DialogInterface?) {
        dialog?.dismiss()
    }

    private fun skipStudentSelection(dialog: DialogInterface?) {
        try {
            // Analytics failures are swallowed so they cannot stop the coupon from being created.
            val props = HashMap<String, Any>()
            props["ACTION"] = "Coupon code private student skip click"
            AnalyticsHelper2.logEvent(this, props)
        } catch (t: Exception) {
        }

        // Skipping sends the coupon with no applied-filter users instead of the event log.
        presenter.createCoupon(buildCouponModel(skip = true), isEditMode)
        dialog?.dismiss()
    }

    /**
     * Called by the adapter's callback; shows the name, courses and batches of the student the
     * adapter reports as selected, in a new dialog each time.
     */
    private fun showStudentSummary() {
        aboutStudentDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.coupon_about_student, null)
        aboutStudentDialog?.setContentView(view)

        val cancelButton = view.findViewById<Button>(R.id.cancel)
        val studentName = view.findViewById<TextView>(R.id.studentName)
        val courses = view.findViewById<TextView>(R.id.courses)
        val batches = view.findViewById<TextView>(R.id.batches)

        studentName.text = adapter?.selectedStudentName()
        courses.text = joinNames(adapter?.selectedStudentCourses())
        batches.text = joinNames(adapter?.selectedStudentBatches())

        cancelButton.setOnClickListener { dismissAboutDialog(it) }
        aboutStudentDialog?.show()
    }

    private fun dismissAboutDialog(it: View?) {
        aboutStudentDialog?.dismiss()
    }

    /**
     * Works on the filters field. Selected keys are deduplicated into a bracketed string without
     * spaces, e.g. keys 12 and 7 give "[12,7]" or "[7,12]", since HashSet order is not fixed.
     */
    private fun updateSelectedFilters(list: ArrayList<FilterItem>) {
        filters.forEach {
            if (it.selectedValues.isNotEmpty()) {
                val uniqueSet: Set<String> = HashSet(it.selectedValues.keys)
                val uniqueList: List<String> = ArrayList<String>(uniqueSet)
                selectedFilters[it.key] = uniqueList.toString().replace(" ", "")
            } else if (it.type.equals("range", ignoreCase = true)) {
                // A range counts only when the max is non-zero and differs from the full range: on
                // 0..100, choosing 10..100 stores "[10,100]", and choosing 0..100 removes the key.
                if (it.selectedMax != 0 && (it.selectedMin != it.minValue || it.selectedMax != it.maxValue))
                    selectedFilters[it.key] = "[${it.selectedMin},${it.selectedMax}]"
                else
                    selectedFilters.remove(it.key)
            } else {
                selectedFilters.remove(it.key)
            }
        }
    }

    /**
     * Success opens the coupon's details as editable, using the code from the course-edit extra.
     */
    override fun onCouponUpdated(model: CouponBaseModel?) {
        model?.let {
            showMessage(getString(R.string.coupon_students_updated_successfully))
            val intent = Intent(this, CouponDetails::class.java)
            intent.putExtra("PARAM_COUPON_CODE", couponCode)
            intent.putExtra("PARAM_IS_EDITABLE", true)
            startActivity(intent)
        } ?: showToast(R.string.something_went_wrong)
    }


    /**
     * ["A","B","C"] gives "A, B, C"; null or empty gives "".
     */
    private fun joinNames(list: ArrayList<String>?): String {
        var names = ""
        list ?: return ""
        if (list.size == 0) return ""
        if (list.size == 1) return list[0]
        if (list.size >= 2) {
            for (i in 0..list.size - 2) {
                names += "${list[i]}, "
            }
            names += list[list.size - 1]
        }
        return names
    }

    /**
     * Changes and returns the same couponModel, or null if none was parsed. The non-skip path logs
     * SUBMIT first, so the attached log ends with it.
     */
    private fun buildCouponModel(skip: Boolean = false): CouponCreateModel? {
        if (skip)
            couponModel?.setAppliedFiltersUsers(null)
        else {
            sendEvent("SUBMIT", "true")
            couponModel?.setAppliedFiltersUsers(eventsArray)
        }
        return couponModel
    }

    /**
     * Example: selectableCount 30 with 5 selected gives 25.
     */
    private fun getDeselectedCount(): Int {
        val deselectedCount = selectableCount - (adapter?.selectedCount() ?: 0)
        return Math.abs(deselectedCount)
    }

    /**
     * Only the analytics action and the toast differ between edit and create; both then open the
     * details screen as editable.
     */
    override fun onCouponCreated(model: CouponBaseModel?) {
        model?.let {
            if (isEditMode) {
                try {
                    val props = HashMap<String, Any>()
                    props["ACTION"] = "Coupon code edit done"
                    props["couponCode"] = couponModel?.code.toString()
                    AnalyticsHelper2.logEvent(this, props)
                } catch (t: Exception) {
                }
                showToast(R.string.coupon_updated_successfully)
            } else {
                try {
                    val props = HashMap<String, Any>()
                    props["ACTION"] = "Coupon code created"
                    AnalyticsHelper2.logEvent(this, props)
                } catch (t: Exception) {
                }
                showToast(R.string.coupon_created_successfully)
            }

            val intent = Intent(this, CouponDetails::class.java)
            intent.putExtra("PARAM_COUPON_CODE", couponModel?.code.toString())
            intent.putExtra("PARAM_IS_EDITABLE", true)
            startActivity(intent)
        } ?: showToast(R.string.something_went_wrong)
    }

    /**
     * Adds the adapter's count to selectableCount, capped at totalStudents: 5 + 30 gives 35 of
     * 120, and 100 + 30 gives 120.
     */
    private fun getSelectCount(): Int {
        val count = (adapter?.selectedCount() ?: 0) + selectableCount
        return if (count > totalStudents) totalStudents else count
    }

    override fun getBaseViewModel(): ActivityComponent? {
        return null
    }

    override fun onPageChanged(page: Int) {
    }

    /**
     * Expects the bracketed form from updateSelectedFilters: drops the first and last characters
     * and splits on commas, so "[12,7]" gives the strings "12" and "7". Null or empty gives an
     * empty array.
     */
    private fun parseIdList(idList: String?): JsonArray {
        val json = JsonArray()
        idList?.let {
            if (!TextUtils.isEmpty(idList)) {
                val str = it.substring(1, it.length - 1)
                val strArray = str.split(",").toTypedArray()
                for (i in strArray.indices) {
                    json.add(strArray[i])
                }
            }
        }
        return json
    }

    private fun getAppDownloadsValue(appDownloadsArray: JsonArray?): String {
        var appDownload = "APP_DOWNLOADS"
        appDownloadsArray?.forEach {
            // A JSON string element prints with quotes, so trimming one character from each end
            // leaves the raw value; only the last element counts.
            appDownload = it.toString().substring(1, it.toString().length - 1)
        }
        // "2" maps to NEW_APP_DOWNLOADS; any other value, or no element, gives APP_DOWNLOADS.
        return if (appDownload == "2") "NEW_APP_DOWNLOADS" else "APP_DOWNLOADS"
    }

    private fun sendFilterEvent(filtersMap: HashMap<String, String>?) {
        filtersMap?.let {

            val coursesActiveJson: JsonArray = parseIdList(filtersMap["courseId"])
            val batchesActiveJson: JsonArray = parseIdList(filtersMap["batchId"])
            val appDownloadActiveJson: JsonArray = parseIdList(filtersMap["appDownloadId"])

            val filterEventObj = JsonObject()
            val filterEventDataObj = JsonObject()

            filterEventDataObj.addProperty("appDownloads", getAppDownloadsValue(appDownloadActiveJson))
            filterEventDataObj.add("courses", coursesActiveJson)
            filterEventDataObj.add("batches", batchesActiveJson)

            filterEventObj.addProperty("event", "FILTER")
            // data is stored as the stringified object, e.g.
            // {"appDownloads":"APP_DOWNLOADS","courses":["12"],"batches":[]}, not as a nested JSON
            // object.
            filterEventObj.addProperty("data", "$filterEventDataObj")

            eventsArray.add(filterEventObj)
        }
    }

    private fun sendEvent(eventName: String, eventData: String) {
        val searchEvent = JsonObject()
        searchEvent.addProperty("event", eventName)
        searchEvent.addProperty("data", eventData)
        eventsArray.add(searchEvent)
    }

    override fun onCouponLoaded(coupon: CouponListModel?) {
        // The coupon's existing ids are logged as CHECK events before the adapter ticks them, so
        // the submitted log includes them.
        coupon?.studentIds?.forEach { sendEvent("CHECK", it.toString()) }
        adapter?.check(coupon?.studentIds)
    }

    override fun onStudentChecked(studentId: String) {
        sendEvent("CHECK", studentId)
    }

    override fun onStudentUnchecked(studentId: String) {
        sendEvent("UNCHECK", studentId)
    }

    /**
     * Same shape as sendFilterEvent but with no courses or batches keys, recording the unfiltered
     * starting state.
     */
    private fun sendInitialFilterEvent() {
        val defaultEventObj = JsonObject()
        val defaultEventObjData = JsonObject()
        defaultEventObjData.addProperty("appDownloads", getAppDownloadsValue(null))
        defaultEventObj.addProperty("event", "FILTER")
        defaultEventObj.addProperty("data", "$defaultEventObjData")
        eventsArray.add(defaultEventObj)
    }

    private fun onSelectAllClick(view: View) {
        val actionText = selectdeselectStudent.text.toString()
        if (actionText == getString(R.string.select_all)) {
            sendEvent("SELECT_ALL", "true")
            selectdeselectStudent.text = getString(R.string.deselect_all)
            adapter?.selectAll()
            // The adapter selects first, then the count is taken from getSelectCount.
            adapter?.updateSelectedCount(getSelectCount())
        } else {
            sendEvent("DESELECT_ALL", "true")
            selectdeselectStudent.text = getString(R.string.select_all)
            // The count is computed before deselectAll because getDeselectedCount reads the
            // adapter's current selection.
            adapter?.updateSelectedCount(getDeselectedCount())
            adapter?.deselectAll()
        }
    }

    private fun onSubmitClick(view: View) {
        // A course edit sends the event log with the code to updateCouponStudents and does nothing
        // if no code arrived; other modes create or update the whole coupon.
        if (isCourseEdit) {
            couponCode?.let {
                sendEvent("SUBMIT", "true")
                presenter.updateCouponStudents(eventsArray, it)
            }
        } else presenter.createCoupon(buildCouponModel(), isEditMode)
    }

    companion object
}
