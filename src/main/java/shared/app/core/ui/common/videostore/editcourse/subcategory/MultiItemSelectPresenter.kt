/*
 * Runs one category's sub-category requests on the IO scheduler and hands the results to the view
 * on the main thread. Each subscription is kept in a CompositeDisposable, so onDetach cancels
 * requests still running and drops the view. Error messages that are null reach the view as an
 * empty string.
 */
package shared.app.core.ui.common.videostore.editcourse.subcategory

import co.valmera.app.data.network.api.CourseEditApi
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/** Lists a category's sub-categories and adds new ones to it. */
class MultiItemSelectPresenter<V : MultiItemSelectView>(private val dataManager: AppPreferences) {

    private var view: V? = null
    private val disposables = CompositeDisposable()
    private val api get() = dataManager.api(CourseEditApi::class.java)

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        // clear, not dispose, leaves the CompositeDisposable usable, so the presenter can be
        // attached again and start new requests.
        disposables.clear()
        view = null
    }

    fun fetchSubCategories(categoryId: Int) {
        disposables.add(api.subCategories(categoryId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view?.onSubCategoriesFetched(it.data) }, { view?.onSubCategoriesError(it.localizedMessage ?: "") }))
    }

    /** Adds a sub-category named [name] to the category; a refusal is shown and the screen stays. */
    fun createSubCategory(categoryId: Int, name: String) {
        val body = JsonObject().apply { addProperty("name", name) }
        // A success without data gives the view an empty list, never null.
        disposables.add(api.createSubCategory(categoryId, body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view?.onSubCategoryAdded(it.data ?: arrayListOf()) }, { view?.showError(it.localizedMessage ?: "") }))
    }
}
