/*
 * Callbacks the course presenter makes on the main thread: course pages, sub-category chips,
 * filters, a refresh spinner around each course request, and error messages.
 */
package app.shared.core.ui.common.store.listing

import app.shared.core.ui.common.store.filter.GenericFilters
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.course.CourseListModel

/** The store's course list as its presenter drives it. */
interface CourseView {
    /**
     * clear tells whether the page restarts the list from page 1 or continues it.
     */
    fun onCoursesLoaded(clear: Boolean, courseListModel: CourseListModel)
    fun onSubCategoriesLoaded(subCategoryList: ArrayList<CategoryResponseModel.CategoryResponse>?)
    fun onFiltersLoaded(genericFiltersModel: GenericFilters)
    fun showSwipeRefresh()
    fun hideSwipeRefresh()
    fun showError(message: String?)
}
