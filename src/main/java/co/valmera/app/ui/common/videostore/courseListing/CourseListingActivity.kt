/*
 * Shows a store list of courses with free-text search, subcategory chips, a filter bottom sheet
 * and endless paging. All loading goes through the injected presenter, and the results come back
 * through the CourseView callbacks (onCoursesLoaded, onSubCategoriesLoaded, onFiltersLoaded).
 * onCreate first reads either a deep-link query or tab extras into filterParams and
 * multiValueFilters, or finishes if it has neither, and then runs the setup methods in a fixed
 * order. Every fetchCourses call sends the current search text together with filterParams
 * (category and deep-link values) and queryParams (bottom-sheet selections), so any change to
 * those maps only takes effect on the next fetch.
 */
package co.valmera.app.ui.common.videostore.courseListing

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.mark.R
import shared.app.core.ViewIds
import shared.app.core.utils.AnalyticsTracker as AnalyticsHelper
import shared.app.core.utils.AnalyticsTracker as EventTracker
import app.shared.core.data.network.config.DeepLinkConfig
import co.valmera.app.ui.base.ActivityComponent
import app.shared.core.ui.common.utils.ViewUtils
import app.shared.core.ui.common.store.listing.CategoryAdapter
import app.shared.core.ui.common.store.listing.CoursePresenter
import app.shared.core.ui.common.store.listing.CourseView
import app.shared.core.ui.common.store.course.CourseAdapter
import app.shared.core.ui.common.store.filter.FilterBottomSheet
import app.shared.core.ui.common.store.filter.FilterItem
import app.shared.core.ui.common.store.filter.GenericFilters
import app.ui.date.AppConstants
import app.ui.date.ErrorLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class CourseListingActivity : BaseActivity(), CourseView {

    private var categoryAdapter: CategoryAdapter? = null
    private var courseAdapter: CourseAdapter? = null
    /**
     * Raw query string from the PARAM_QUERY_PARAM extra; it starts empty, is parsed by
     * parseDeepLink and is attached to analytics events as tabQueryParam.
     */
    private var queryParam: String? = ""
    /**
     * Gets the trimmed search text on every keystroke; searchSubscription debounces it and is
     * disposed in onDestroy.
     */
    private var searchSubject: PublishSubject<String>? = null
    private var searchSubscription: Disposable? = null
    private var searchEditText: EditText? = null
    /**
     * The coupon name and discount are only read when the back-press analytics event is logged.
     */
    private var couponName: String? = ""
    private var couponDiscount: String? = ""
    private var filterSheet: FilterBottomSheet? = null
    /**
     * Filter definitions from onFiltersLoaded. The bottom sheet and swipe refresh change their
     * selections, and updateFilterIndicator turns them into queryParams.
     */
    val filterItems = ArrayList<FilterItem>()
    private var clickSource : String?=null

    /**
     * The same key is used in filterParams and in multiValueFilters, which lets a chip change fall
     * back to the deep-link category set.
     */
    private val categoryFilterKey = "categoryId"
    /**
     * Subcategory ids toggled by chip taps; while not empty they replace the deep-link category
     * list in filterParams.
     */
    private val selectedCategoryIds = HashSet<String>()
    /**
     * Single-value deep-link params plus each list param serialized without spaces, e.g. the set
     * {4,7} becomes "[4,7]" (HashSet order is not fixed).
     */
    private val filterParams = HashMap<String, String>()
    /**
     * List-valued deep-link params. The categoryId entry is kept as the fallback once all chips
     * are cleared.
     */
    private val multiValueFilters = HashMap<String, HashSet<String>>()
    /**
     * Filled only by updateFilterIndicator and emptied on swipe refresh.
     */
    private val queryParams = HashMap<String, String>()

    @Inject
    lateinit var presenter: CoursePresenter<CourseView>

    @Inject
    lateinit var uxCamSingleton: EventTracker

    /**
     * Set when a course is opened, so the list reloads from page one when the user comes back.
     */
    private var refreshOnResume: Boolean = false
    /**
     * True after a successful deep-link entry; the next back press goes to login instead of the
     * normal back navigation.
     */
    private var isDeepLinkPending: Boolean = false
    /**
     * Defaults to -1 and is passed to fetchFilters and analytics; parseDeepLink or the
     * PARAM_TAB_CATEGORY_ID extra can replace it.
     */
    private var tabCategoryId: Int? = -1
    private var categoryName: String? = null

    /**
     * When the deep link gave a categoryId list, asks the presenter for its subcategories, which
     * arrive in onSubCategoriesLoaded. The chip adapter starts empty and is filled by that
     * callback.
     */
    fun setupCategories() {
        if (multiValueFilters.containsKey(categoryFilterKey)) {
            multiValueFilters[categoryFilterKey]?.let { set ->
                presenter.fetchSubCategories(ArrayList(set))
            }
        }

        categoryAdapter = CategoryAdapter(ArrayList())

        categoryAdapter?.setClickListener(object : CategoryAdapter.CategoryClickListener{
            override fun onCategoryClicked(subCategory: CategoryResponseModel.CategoryResponse) {
                categoryAdapter?.notifyDataSetChanged()
                // Tapping a selected chip deselects it.
                if (selectedCategoryIds.contains(subCategory.id.toString()))
                    selectedCategoryIds.remove(subCategory.id.toString())
                else
                    selectedCategoryIds.add(subCategory.id.toString())

                // With no chips selected, the category param falls back to the deep-link set or is
                // dropped. E.g. deep link categoryId=[4,7] and the last chip deselected gives
                // filterParams categoryId="[4,7]".
                if (selectedCategoryIds.size == 0){
                    if(multiValueFilters.containsKey(categoryFilterKey))
                        multiValueFilters[categoryFilterKey]?.let { filterParams[categoryFilterKey] = it.toString().replace(" ","") }
                    else
                        filterParams.remove(categoryFilterKey)
                }
                else {
                    // Chips replace the deep-link categories instead of adding to them, e.g. chips
                    // 12 and 15 give "[12,15]".
                    filterParams[categoryFilterKey] = selectedCategoryIds.toString().replace(" ","")
                }

                val data = HashMap<String, Any>()
                data["ACTION"] = "Courses Category Clicked"
                if (tabCategoryId != null)
                    data["tabCategoryId"] = tabCategoryId.toString()
                if (categoryName != null)
                    data["tabCategoryName"] = categoryName.toString()
                if (queryParam != null)
                    data["tabQueryParam"] = queryParam.toString()
                data["categoryName"] = subCategory.name.toString()
                AnalyticsHelper.logEvent(this@CourseListingActivity, data)

                // clear=true restarts paging at page one with the current search text.
                presenter.fetchCourses(true, searchEditText?.text.toString(), filterParams, queryParams,null)
            }
        })
        findViewById<RecyclerView>(ViewIds.rvCategories)?.apply {
            adapter = categoryAdapter
            // Two horizontal rows by default; onSubCategoriesLoaded drops this to one row when
            // there are 10 or fewer subcategories.
            layoutManager = StaggeredGridLayoutManager(2, LinearLayoutManager.HORIZONTAL)
        }
    }

    /**
     * Requests the first page with no search text, then builds the adapter; onCoursesLoaded fills
     * it when the results arrive.
     */
    fun setupCourseList() {
        presenter.fetchCourses(true, null, filterParams, queryParams,null)
        courseAdapter = CourseAdapter(this, ArrayList(), object : CourseAdapter.CourseClickListener {
            override fun onCourseClicked(course: CourseBaseModel) {
                try {
                    val data = HashMap<String, Any>()
                    data["ACTION"] = "Store Course Item Click"
                    data["courseId"] = course.id
                    course.name?.let { data["courseName"] = it }
                    when {
                        // Only the first matching branch runs. Students get PURCHASED or NEW,
                        // non-students with isOwn == 0 get IMPORTED or NON-IMPORTED, and any other
                        // course has no course_status.
                        presenter.isStudent() -> {
                            queryParam?.let {
                                // When the tab query filters by category, the click is also sent
                                // through the injected tracker.
                                if(it.contains("categoryId"))
                                    trackEvent("Filtered Course Click", course.id, course.name)
                            }
                            data["course_status"]= if(course.isPurchased == AppConstants.ChatOption.YES.value) "PURCHASED" else "NEW"
                        }
                        course.isOwn == 0 -> {
                            data["course_status"]= if(course.isReselling == AppConstants.ChatOption.YES.value) "IMPORTED" else "NON-IMPORTED"
                        }
                    }
                    if (tabCategoryId != null)
                        data["tabCategoryId"] = tabCategoryId.toString()
                    if (categoryName != null)
                        data["tabCategoryName"] = categoryName.toString()
                    if (queryParam != null)
                        data["tabQueryParam"] = queryParam.toString()
                    clickSource?.let {
                        data["clickSource"] = it
                    }
                    AnalyticsHelper.logEvent(this@CourseListingActivity, data)

                } catch (e: Exception){
                    ErrorLogger.logException(e)
                }
                refreshOnResume = true
                startActivity(Intent(this@CourseListingActivity, OnlineBatchDetailActivity::class.java)
                        .putExtra("PARAM_COURSE_NAME", course.name)
                        .putExtra("PARAM_COURSE_ID", course.id))
            }
        })
        // Tutor mode is fixed once, from the presenter's role check at setup.
        courseAdapter?.setTutorMode(presenter.isTutor())
        findViewById<RecyclerView>(ViewIds.rvCourses)?.let {
            it.adapter = courseAdapter
            val layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.VERTICAL, false)
            it.layoutManager = layoutManager
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // E.g. 20 items and last visible position 19 gives 19+1 == 20, so the next
                    // page is appended (clear=false). The isLoading check stops repeated scroll
                    // events from asking for the same page twice.
                    val pos = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    val numItems = recyclerView.adapter?.itemCount
                    // Load the next page once the last item is visible
                    if (pos + 1 == numItems && !presenter.isLoading() && presenter.hasMoreItems()) {
                        presenter.fetchCourses(false, searchEditText?.text.toString(), filterParams, queryParams,null)
                    }
                }
            })
        }
    }

    /**
     * Each text change is pushed into the subject. The 750 ms debounce means only the text left
     * after typing pauses reloads page one. The setText("") in the swipe-refresh listener also
     * reaches the presenter through this path.
     */
    fun setupSearch() {
        searchEditText = findViewById(R.id.et_search)
        searchEditText?.addTextChangedListener(object : TextWatcher {

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchSubject?.onNext(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
        })

        searchSubject = PublishSubject.create()
        // Results are observed on the main thread, so the presenter is called from the UI thread.
        // An error ends the subscription, and after that search no longer reloads.
        searchSubscription = searchSubject?.debounce(750, TimeUnit.MILLISECONDS)?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ s ->
                    presenter.fetchCourses(true, s, filterParams, queryParams,null)
                }, { throwable -> throwable.printStackTrace() })
    }

    /**
     * When the sheet returns selections they replace filterItems, are turned into queryParams and
     * trigger a page-one reload. The filter definitions are requested for tabCategoryId, or -1
     * when it is null, and arrive in onFiltersLoaded.
     */
    fun setupFilterSheet() {
        filterSheet = FilterBottomSheet()
        filterSheet?.setFilterSelectionListener(object : FilterBottomSheet.FilterSelectionListener{
            override fun onFiltersSelected(filters: ArrayList<FilterItem>) {
                filterItems.clear()
                filterItems.addAll(filters)
                updateFilterIndicator(filterItems)
                presenter.fetchCourses(true, searchEditText?.text.toString(), filterParams, queryParams,null)
            }
        })
        presenter.fetchFilters(tabCategoryId ?: -1)
    }

    fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        if (!TextUtils.isEmpty(categoryName))
            supportActionBar?.setTitle(getString(R.string.all_courses_in_category, categoryName))
        else supportActionBar?.setTitle(getString(R.string.courses))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Refresh resets the chips, the category fallback, every filter selection and queryParams,
        // then clears the search box. The list reload comes from that text change through the
        // debounced search, not from here.
        findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayoutCourses)?.setOnRefreshListener {
            selectedCategoryIds.clear()
            categoryAdapter?.getSelectedIds()?.clear()
            categoryAdapter?.notifyDataSetChanged()
            if(multiValueFilters.containsKey(categoryFilterKey))
                multiValueFilters[categoryFilterKey]?.let { filterParams[categoryFilterKey] = it.toString().replace(" ","") }
            else
                filterParams.remove(categoryFilterKey)
            queryParams.clear()
            // A zero selected max makes updateFilterIndicator drop range filters, so after this
            // reset the indicator turns grey.
            filterItems.forEach {
                it.getSelectedValues().clear()
                it.setSelectedMax(0)
                it.setSelectedMin(0)
            }
            updateFilterIndicator(filterItems)
            searchEditText?.setText("")
        }

        findViewById<ImageView>(ViewIds.iv_filter)?.setOnClickListener {
            // The sheet gets the same list instance, so its selections are made on these
            // FilterItem objects.
            filterSheet?.setFilters(filterItems)
            filterSheet?.show(supportFragmentManager, "GENERIC_FILTER_BOTTOM_SHEET")
        }
    }

    /**
     * Logs through the injected tracker instance rather than the static logEvent used elsewhere.
     */
    private fun trackEvent(event: String, courseId: Int, courseName: String?) {
        val map = HashMap<String, Any>()
        map["courseId"] = courseId
        courseName?.let {
            map["courseName"] = it
        }
        uxCamSingleton.logEvent(this, event, map)
    }

    /**
     * The base URL is put in front so Uri can parse a bare query. Values containing "[" or ","
     * become string sets and all other values go into filterParams. E.g.
     * "tabCategoryId=9&categoryId=[4, 7]" gives filterParams {tabCategoryId:"9",
     * categoryId:"[4,7]"}, multiValueFilters {categoryId:{4,7}} and tabCategoryId 9.
     */
    fun parseDeepLink(query: String) {
        val uri = Uri.parse("${DeepLinkConfig.getBaseUrl()}?$query")
        if (uri.queryParameterNames.size > 0) {
            for (paramName in uri.queryParameterNames) {
                val paramValue = uri.getQueryParameter(paramName) ?: continue
                // List values arrive as "[a,b]" or "a,b"
                if (paramValue.contains("[") || paramValue.contains(",")) {
                    multiValueFilters[paramName] = HashSet(paramValue.trim().replace("[","").replace("]","").replace(" ","").split(","))
                } else {
                    filterParams[paramName] = paramValue
                }
            }
        }
        if (filterParams.containsKey("tabCategoryId"))
            // Integer.parseInt throws on a non-numeric value; in the ACTION_VIEW path this is
            // caught by onCreate's try block.
            tabCategoryId = filterParams["tabCategoryId"]?.let { Integer.parseInt(it) }
        // Every list param is also written back into filterParams, so filterParams holds the whole
        // deep-link query.
        multiValueFilters.forEach {
            filterParams[it.key] = it.value.toString().replace(" ","")
        }
    }

    fun extractQueryFromUri(uri: String?): String? {
        if (TextUtils.isEmpty(uri)) return null
        return if (uri!!.contains("?")) {
            uri.split("?")[1]
        } else null
    }

    /**
     * goToLogin finishes this screen, so a pending deep link leads to login rather than to
     * whatever lies below in the back stack.
     */
    override fun onBackPressed() {
        if (isDeepLinkPending) {
            goToLogin()
            isDeepLinkPending = false
        } else {
            super.onBackPressed()

            // The coupon event is only logged on normal back navigation.
            if(ViewUtils.isNotEmpty(couponName)) {
                val data = HashMap<String, Any>()
                data["ACTION"] = "Store course listing Back Press"
                data["couponName"] = couponName.toString()
                data["couponDiscount"] = couponDiscount.toString()
                AnalyticsHelper.logEvent(this, data)
            }
        }
    }

    /**
     * setContentView must come before the view lookups, and injectDependencies before any
     * presenter call. An ACTION_VIEW intent is parsed only for a student or tutor with a non-empty
     * query; other cases go to login. Any exception while parsing shows a toast and finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_listing)
        injectDependencies()
        if (intent.action != null && intent.action == Intent.ACTION_VIEW) {
            try {
                if (presenter.isStudent() || presenter.isTutor()) {
                    val uri = intent?.data?.toString()
                    val query = extractQueryFromUri(uri)
                    if (!TextUtils.isEmpty(query)) {
                        parseDeepLink(query!!)
                        isDeepLinkPending = true
                    } else {
                        goToLogin()
                    }
                } else goToLogin()
            } catch (e: Exception) {
                ErrorLogger.logException(e)
                showToast(R.string.error_loading)
                finish()
                return
            }
        } else if (intent.hasExtra("PARAM_TAB_CATEGORY_ID") && intent.hasExtra("PARAM_QUERY_PARAM")) {
            queryParam = intent.getStringExtra("PARAM_QUERY_PARAM")
            if(!TextUtils.isEmpty(intent.getStringExtra("PARAM_TAB_CATEGORY_ID")) && TextUtils.isDigitsOnly(intent.getStringExtra("PARAM_TAB_CATEGORY_ID"))) {
                tabCategoryId = intent.getStringExtra("PARAM_TAB_CATEGORY_ID")?.let { Integer.parseInt(it) }
            }
            categoryName = intent.getStringExtra("PARAM_TAB_CATEGORY_NAME")
            if(!TextUtils.isEmpty(queryParam))
                queryParam?.let { parseDeepLink(it) }
            else filterParams["tabCategoryId"] = tabCategoryId.toString()
        } else {
            finish()
            return
        }

        // setupSearch runs before setupCategories and setupCourseList because their listeners read
        // searchEditText.
        setupToolbar()
        setupSearch()
        setupCategories()
        setupCourseList()
        setupFilterSheet()
        onCreateHook()
        // INVISIBLE hides the icon but keeps its space in the layout.
        if(presenter.isTutor() && !presenter.isFilterAllowed()){
            findViewById<ImageView>(ViewIds.iv_filter)?.visibility = View.INVISIBLE
        }

        if (intent.hasExtra("PARAM_COUPON_NAME")) {
            couponName = intent.getStringExtra("PARAM_COUPON_NAME")
            couponDiscount = intent.getStringExtra("PARAM_COUPON_DISCOUNT")
        }

        if(intent.hasExtra("PARAM_CLICKED_SOURCE")) {
            if(ViewUtils.isNotEmpty(intent.getStringExtra("PARAM_CLICKED_SOURCE"))) { clickSource = intent.getStringExtra("PARAM_CLICKED_SOURCE") }
        }
    }

    fun onCreateHook() {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up navigation goes through onBackPressed, so the deep-link login rule applies there
            // too.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * The filter bar is shown only when the server sent at least one filter. A null filter list
     * leaves the bar as it was and filterItems empty.
     */
    override fun onFiltersLoaded(genericFiltersModel: GenericFilters) {
        filterItems.clear()
        genericFiltersModel.getData()?.getFilters()?.let {
            if (it.size > 0) {
                findViewById<RelativeLayout>(ViewIds.rlFilters)?.visibility = View.VISIBLE
                filterItems.addAll(it)
            }
            else
                findViewById<RelativeLayout>(ViewIds.rlFilters)?.visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCoursesLoaded(clear: Boolean, courseListModel: CourseListModel) {
        if (clear)
            courseAdapter?.clearItems()
        courseAdapter?.addItems(courseListModel.courseList.courses)
        findViewById<TextView>(ViewIds.tv_course_count)?.text = String.format(getString(R.string.courses_total_count), courseListModel.courseList.totalCount)
        if(!TextUtils.isEmpty(courseListModel.courseList.categoryIdHeader))
            supportActionBar?.setTitle(courseListModel.courseList.categoryIdHeader)
        if ((courseAdapter?.getItems()?.size ?: 0) > 0) {
            findViewById<RecyclerView>(ViewIds.rvCourses)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.ll_no_content)?.visibility = View.GONE
        } else {
            findViewById<RecyclerView>(ViewIds.rvCourses)?.visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.ll_no_content)?.visibility = View.VISIBLE
        }
    }

    /**
     * Chips are appended to the adapter. More than 10 gives two rows, e.g. 8 gives a single row. A
     * null list leaves the section unchanged.
     */
    override fun onSubCategoriesLoaded(subCategoryList: ArrayList<CategoryResponseModel.CategoryResponse>?) {
        subCategoryList?.let { list ->
            if (list.size > 0) {
                findViewById<LinearLayout>(ViewIds.llSubCategories)?.visibility = View.VISIBLE
                categoryAdapter?.addItems(list)
                findViewById<RecyclerView>(ViewIds.rvCategories)?.let { rv ->
                    if (list.size > 10) {
                        (rv.layoutManager as? StaggeredGridLayoutManager)?.spanCount = 2
                    } else {
                        (rv.layoutManager as? StaggeredGridLayoutManager)?.spanCount = 1
                    }
                }
            } else {
                findViewById<LinearLayout>(ViewIds.llSubCategories)?.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reset after the reload so that later resumes do not fetch again.
        if (refreshOnResume) {
            presenter.fetchCourses(true, searchEditText?.text.toString(), filterParams, queryParams,null)
            refreshOnResume = false
        }
    }

    override fun onDestroy() {
        // Disposed before detaching so a pending debounced search cannot call the presenter after
        // the view is detached.
        searchSubscription?.dispose()
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * Rebuilds queryParams from filterItems. Selected values send their key set, e.g. "[a,b]". A
     * range is sent only when selectedMax is non-zero and differs from the full range, e.g. bounds
     * 0..5000 with 500..5000 selected gives "[500,5000]", while 0..5000 is removed. Any entry left
     * tints the icon and shows the dot.
     */
    private fun updateFilterIndicator(filters: ArrayList<FilterItem>) {
        filterItems.forEach {
            when {
                it.getSelectedValues().isNotEmpty() -> {
                    queryParams[it.getKey()] = HashSet(it.getSelectedValues().keys).toString().replace(" ","")
                }
                it.getType().equals("range", true) -> {
                    // A range filter is sent only when it differs from the full range
                    if (it.getSelectedMax() != 0 && (it.getSelectedMin() != it.getMinValue() || it.getSelectedMax() != it.getMaxValue()))
                        queryParams[it.getKey()] = "[${it.getSelectedMin()},${it.getSelectedMax()}]"
                    else queryParams.remove(it.getKey())
                }
                else -> queryParams.remove(it.getKey())
            }
        }

        if (queryParams.size > 0) {
            findViewById<ImageView>(ViewIds.iv_filter)?.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
            findViewById<View>(ViewIds.dot_view)?.visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(ViewIds.iv_filter)?.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondaryText))
            findViewById<View>(ViewIds.dot_view)?.visibility = View.INVISIBLE
        }
    }

    override fun showSwipeRefresh() {
        // Sets the refreshing state only when it is not already showing.
        if (!findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayoutCourses)?.isRefreshing!!) {
            findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayoutCourses)?.isRefreshing = true
        }
    }

    override fun hideSwipeRefresh() {
        // Hides the spinner 500 ms later, and only if it is showing when this is called.
        if (findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayoutCourses)?.isRefreshing!!) {
            Handler().postDelayed({
                findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayoutCourses)?.isRefreshing = false
            }, 500)
        }
    }

    /**
     * Finishes this screen so back from login does not come back here.
     */
    fun goToLogin() {
        startActivity(Intent(this, LoginLandingActivity::class.java))
        finish()
    }

    override fun getBaseViewModel(): ActivityComponent? {
        return null
    }

    /**
     * The presenter must be injected and attached before the setup steps in onCreate use it.
     */
    fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    companion object

}
