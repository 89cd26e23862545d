package co.valmera.app.ui.tutor.couponManagement.couponStudentSelection

import app.shared.core.ui.common.store.filter.GenericFilters
import co.valmera.app.ui.tutor.couponManagement.CouponPickerPresenter
import co.valmera.app.ui.tutor.couponManagement.CouponSubmitView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import shared.app.core.data.AppPreferences

/** The student picker of a coupon: the filters, and each page of students (isPageChangeRequired: the list starts again). */
interface CouponStudentSelectionView : CouponSubmitView {
    fun onFiltersLoaded(genericFiltersModel: GenericFilters)
    fun onCouponStudentsLoaded(isPageChangeRequired: Boolean, couponSelectionModel: CouponSelectionResponse)
    fun onPageChanged(page: Int)
}

/** The student picker of a coupon: the tutor's students by search and filters, and the coupon's student list saved from the picker's log. */
class CouponStudentSelectionPresenter<V : CouponStudentSelectionView>(dataManager: AppPreferences) : CouponPickerPresenter<V>(dataManager) {

    fun fetchStudents(isPageChangeRequired: Boolean, searchKey: String?, filtersMap: HashMap<String, String>) {
        val page = nextPage(isPageChangeRequired)
        call(api.students(searchKey, filtersMap, page), {}) {
            onPageLoaded(page, it.data()?.students()?.size ?: 0, it.data()?.totalCount() ?: 0)
            view?.onCouponStudentsLoaded(isPageChangeRequired, it)
            view?.onPageChanged(page)
        }
    }

    fun canLoadMore() = hasMore()

    fun fetchFilters() = call(api.studentFilters(), {}) { view?.onFiltersLoaded(it) }

    fun updateCouponStudents(events: JsonArray, couponCode: String) =
        submit(api.updateStudents(couponCode, JsonObject().apply { add("events", events) }))
}
