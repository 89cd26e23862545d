package shared.app.core.ui.common.videostore.editcourse.subcategory

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel

/** The sub-category selection screen as its presenter sees it. */
interface MultiItemSelectView {
    fun onSubCategoriesFetched(list: ArrayList<CategoryResponseModel.CategoryResponse>?)
    fun onSubCategoriesError(errorMessage: String)
    fun onSubCategoryAdded(list: ArrayList<NameId>)

    /** A refused request's message (BaseActivity shows it). */
    fun showError(message: String)
}
