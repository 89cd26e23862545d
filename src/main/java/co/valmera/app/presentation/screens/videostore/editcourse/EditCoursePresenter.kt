package co.valmera.app.presentation.screens.videostore.editcourse

import co.valmera.app.data.network.api.CourseEditApi
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/** Loads a store course and the categories to pick from for the editor, and saves the editor's changes. */
class EditCoursePresenter<V : EditCourseView>(private val dataManager: AppPreferences) {

    private var view: V? = null
    private val disposables = CompositeDisposable()
    private val api get() = dataManager.api(CourseEditApi::class.java)

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        disposables.clear()
        view = null
    }

    fun getDataManager(): AppPreferences = dataManager

    /** The runtime permissions to ask for, as an array for requestAppPermissions. */
    fun getPermissionRequests(vararg permissions: String): Array<String> = arrayOf(*permissions)

    /**
     * Shows the course's overview and then fills the category picker with every category. With
     * [openSubCategories] the sub-category selection of the course's categories opens once it is shown.
     */
    fun fetchCourseOverview(courseId: Int, openSubCategories: Boolean) {
        call(api.overview(courseId)) { answer ->
            view?.showOverview(answer.data)
            if (openSubCategories) view?.showSubCategorySelection(answer.data?.overViewCourseModel?.categories)
        }
        call(api.categories()) { view?.onCategoriesFetched(it.data) }
    }

    /** Saves the course the body names (its "courseId"). */
    fun updateCourse(body: JsonObject) {
        call(api.update(body.get("courseId").asInt, body)) { view?.onCourseUpdated() }
    }

    private fun <T : Any> call(request: Single<T>, onSuccess: (T) -> Unit) {
        disposables.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(onSuccess) { view?.showErrorMessage(it.localizedMessage) })
    }
}
