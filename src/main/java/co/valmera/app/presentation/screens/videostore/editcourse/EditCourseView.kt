/*
 * Lists the callbacks EditCoursePresenter makes on the main thread: the overview, the optional
 * sub-category selection, the category list, the saved course, and the message of any failed
 * request.
 */
package co.valmera.app.presentation.screens.videostore.editcourse

import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** The course editor as its presenter sees it. */
interface EditCourseView {
    fun showOverview(model: GetOverviewModel.OverViewModel?)
    fun showSubCategorySelection(categories: ArrayList<CategoryResponseModel.CategoryResponse>?)
    fun showErrorMessage(message: String?)
    fun onCategoriesFetched(categories: ArrayList<CategoryResponseModel.CategoryResponse>?)
    fun onCourseUpdated()
}
