package core.app.base.ui.tutor.coupon.courses

import app.shared.core.ui.common.store.filter.GenericFilters
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.tutor.couponManagement.CouponPickerPresenter
import co.valmera.app.ui.tutor.couponManagement.CouponSubmitView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import shared.app.core.data.AppPreferences

/** The course picker of a coupon: the filters, and each page of courses (clearList: the list starts again). */
interface CouponCourseDetailsView : CouponSubmitView {
    fun onGenericFiltersLoaded(genericFiltersModel: GenericFilters)
    fun onCoursesLoaded(clearList: Boolean, couponRestrictedCoursesModel: CourseListModel)
}

/** The course picker of a coupon: the tutor's courses by search and filters, and the coupon's course list saved from the picker's log. */
class CouponCourseDetailsPresenter<V : CouponCourseDetailsView>(dataManager: AppPreferences) : CouponPickerPresenter<V>(dataManager) {

    /** Loads the first page again (clearList) or the next one; [extra] is not used by the backend. */
    fun fetchCourses(clearList: Boolean, searchTerm: String?, baseFilters: HashMap<String, String>, selectedFilters: HashMap<String, String>, extra: Any?) {
        val page = nextPage(clearList)
        call(api.courses(searchTerm, baseFilters + selectedFilters, page), {}) {
            onPageLoaded(page, it.courseList.courses?.size ?: 0, it.courseList.totalCount)
            view?.onCoursesLoaded(clearList, it)
        }
    }

    fun hasMoreItems() = hasMore()

    /** The course filters; range filters always come with their bounds, whatever [parseBounds] asks. */
    fun fetchGenericFilters(parseBounds: Int) = call(api.courseFilters(), {}) { view?.onGenericFiltersLoaded(it) }

    fun updateCouponCourses(events: JsonArray, couponCode: String) =
        submit(api.updateCourses(couponCode, JsonObject().apply { add("events", events) }))
}
