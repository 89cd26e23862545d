package co.valmera.app.ui.shared.profile

import app.ui.date.AppConstants
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.data.network.api.ProfileApi
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/** Loads a user's profile and changes it: picture, status, removal, and the sections of its Info tab. */
class ProfilePresenter<V : ProfileView>(private val dataManager: AppPreferences) {

    private var view: V? = null
    private var canEdit = false

    fun onAttach(view: V) {
        this.view = view
    }

    fun isViewAttached() = view != null

    fun getDataManager() = dataManager

    fun getCurrentUser(): UserBaseModel = dataManager.currentUser

    /** Tutors edit profiles and manage batches; the profile answer says whether this one may be edited. */
    fun hasEditRole() = getCurrentUser().type == AppConstants.UserRoleType.TUTOR.value

    fun hasEditPermission() = canEdit

    fun canManageBatches() = hasEditRole()

    fun getPermissions(vararg permissions: String): Array<String> = arrayOf(*permissions)

    fun fetchProfileTabs(userId: Int) {
        call(api().tabs(userId)) {
            canEdit = it.data?.canEdit == AppConstants.YesNo.YES.value
            view?.onTabsLoaded(it.data)
        }
    }

    /** Sets the picture to the uploaded [url], or removes it when the url is empty. */
    fun updateProfilePicture(url: String?, userId: Int) {
        call(api().updatePicture(userId, JsonObject().apply { addProperty("imageUrl", url ?: "") })) {
            if (url.isNullOrEmpty()) view?.onProfileImageRemoved() else view?.onProfileImageUpdated(url)
        }
    }

    /** Makes the student inactive when [isActive] is YES, else active again. */
    fun updateStudentStatus(studentId: Int, isActive: Int) {
        val status = if (isActive == AppConstants.YesNo.YES.value) AppConstants.YesNo.NO.value else AppConstants.YesNo.YES.value
        call(api().updateStatus(studentId, JsonObject().apply { addProperty("isActive", status) })) {
            view?.onActiveStatusChanged(it.data?.isActive ?: status)
        }
    }

    fun removeUser(userId: Int) {
        call(api().remove(userId)) { view?.closeScreen() }
    }

    /** Saves a section's rows by their keys (values, files already uploaded); runs on the caller's thread. */
    fun saveSection(userId: Int, rows: List<InfoItemModel>) =
        api().saveInfo(userId, JsonObject().apply {
            add("values", JsonArray().apply {
                rows.forEach { row -> add(JsonObject().apply { addProperty("key", row.key); addProperty("value", row.value) }) }
            })
        }).blockingGet()

    /** Hands a save's outcome to the section editor. */
    fun onSectionSaved(error: Throwable?) {
        view?.hideLoading()
        if (error == null) view?.onSaveSuccess(BaseResponseModel()) else view?.showError(error.localizedMessage)
    }

    fun getPermissionRequests(vararg permissions: String): Array<String> = arrayOf(*permissions)

    private fun <T> call(request: Single<T>, onSuccess: (T) -> Unit) {
        request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view?.hideLoading(); onSuccess(it) }, { view?.hideLoading(); view?.showError(it.localizedMessage) })
    }

    private fun api() = dataManager.api(ProfileApi::class.java)
}
