/*
 * Pages through the store's courses for one attached view, keeping the last page fetched, the
 * number loaded and the server's total so hasMoreItems can stop paging. Sub-category and filter
 * requests go through call, which only forwards a result or an error message. detachView disposes
 * every pending request and drops the view; clear rather than dispose lets the presenter be
 * attached again.
 */
package app.shared.core.ui.common.store.listing

import app.ui.date.AppConstants
import co.valmera.app.data.network.api.StoreApi
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/** The store's courses a page at a time (search, filters), the category's sub-categories and its filters. */
class CoursePresenter<V : CourseView>(private val dataManager: AppPreferences) {

    private var view: V? = null
    private val disposables = CompositeDisposable()
    private val api get() = dataManager.api(StoreApi::class.java)
    private var page = 0
    private var loaded = 0
    private var total = 0
    private var loading = false

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        disposables.clear()
        loading = false
        view = null
    }

    fun isStudent() = dataManager.isLoggedIn && dataManager.userType == AppConstants.UserRoleType.STUDENT.value

    fun isTutor() = dataManager.isLoggedIn && dataManager.userType == AppConstants.UserRoleType.TUTOR.value

    /** A signed-in user may filter the store. */
    fun isFilterAllowed() = dataManager.isLoggedIn

    fun isLoading() = loading

    fun hasMoreItems() = loaded < total

    /** The first page ([clear]) or the next one, of the courses that match the search and parameters. */
    fun fetchCourses(clear: Boolean, search: String?, filterParams: HashMap<String, String>,
                     queryParams: HashMap<String, String>, sortKey: String?) {
        // Query parameters override filter parameters with the same key, and sortKey overrides
        // both.
        val params = HashMap(filterParams).apply {
            putAll(queryParams)
            sortKey?.let { put("sortKey", it) }
        }
        // On failure page keeps its old value, so the next call asks for the same page again; for
        // example page 3 requests 4 and becomes 4 only on success.
        val next = if (clear) 1 else page + 1
        loading = true
        view?.showSwipeRefresh()
        disposables.add(api.courses(next, search?.takeIf { it.isNotEmpty() }, params)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                loading = false
                view?.hideSwipeRefresh()
            }
            .subscribe({
                page = next
                // With 45 courses in pages of 20, loaded goes 20, 40, 45 and hasMoreItems turns
                // false after the third page; a refresh restarts the count.
                loaded = (if (clear) 0 else loaded) + (it.courseList.courses?.size ?: 0)
                total = it.courseList.totalCount
                view?.onCoursesLoaded(clear, it)
            }, { view?.showError(it.localizedMessage) }))
    }

    /** The sub-categories of the given categories, as chips. */
    fun fetchSubCategories(categoryIds: ArrayList<String>) = categoryIds.forEach { id ->
        call(api.subCategories(id)) { view?.onSubCategoriesLoaded(it.data) }
    }

    fun fetchFilters(tabCategoryId: Int) = call(api.filters(tabCategoryId)) { view?.onFiltersLoaded(it) }

    /**
     * Errors of these calls only show a message and leave the paging state alone.
     */
    private fun <T : Any> call(request: Single<T>, onSuccess: (T) -> Unit) {
        disposables.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(onSuccess) { view?.showError(it.localizedMessage) })
    }
}
