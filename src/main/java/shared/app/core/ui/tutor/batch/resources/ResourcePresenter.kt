/*
 * Holds the list state of one resources folder and drives its screen. The setters fix the batch,
 * folder and free-resource mode. fetch asks the server for the current page and then advances it.
 * Every request goes through call, which runs it off the main thread, sends the result back to the
 * attached view, and keeps the loading flag and progress indicator in step. The page counter,
 * hasMore and loading persist across fetches, so resetPagination must run before a fetch that
 * should start over.
 */
package shared.app.core.ui.tutor.batch.resources

import app.ui.date.AppConstants
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.BatchBaseModel
import co.valmera.app.data.model.batch.list.BatchCoownerSettings
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.api.ResourcesApi
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.mark.R
import app.shared.core.ui.common.utils.formatDuration
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/**
 * Loads a resources folder (the free videos, or a batch's) page by page, and renames, shows or hides and
 * deletes its videos and folders. Knows who may manage them: the batch's owner, a co-owner with the
 * resource permission, or, for the free resources, the organisation's tutors.
 */
class ResourcePresenter<V : ResourceView>(private val dataManager: AppPreferences) {

    /**
     * Null after onDetach. Callbacks reach it through view?., so they do nothing while it is null.
     */
    private var view: V? = null
    /**
     * Holds the subscription of every request so that onDetach can cancel them all at once.
     */
    private val disposables = CompositeDisposable()
    private var batch: BatchBaseModel? = null
    private var freeResource = false
    /**
     * The folder sent with each page request; it stays 0 unless setFolderId is called.
     */
    private var folderId = 0
    private var coownerSettings: BatchCoownerSettings? = null
    private var sharingData: AppSharingData? = null
    private var organizationDetails: OrganizationDetails? = null
    private var videoId = 0
    /**
     * The next page to request, starting at 1. It advances only after a page arrives, so a failed
     * page is asked for again.
     */
    private var page = 1
    private var hasMore = true
    private var loading = false
    /**
     * The latest page request. call compares it by identity to tell page fetches apart from the
     * other requests.
     */
    private var pageRequest: Single<*>? = null

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        disposables.clear()
        view = null
    }

    fun setBatch(batch: BatchBaseModel?) {
        this.batch = batch
    }

    fun getBatch() = batch

    fun setFreeResource(freeResource: Boolean) {
        this.freeResource = freeResource
    }

    fun isFreeResource() = freeResource

    fun setFolderId(folderId: Int) {
        this.folderId = folderId
    }

    fun getFolderId() = folderId

    fun setCoownerSettings(coownerSettings: BatchCoownerSettings?) {
        this.coownerSettings = coownerSettings
    }

    /** The co-owner permissions of the batch. */
    fun getPermissions() = coownerSettings

    /**
     * Roles come from the saved user type; a logged-out user is neither tutor nor parent.
     */
    fun isTutor() = dataManager.isLoggedIn && dataManager.userType == AppConstants.UserRoleType.TUTOR.value

    fun isParent() = dataManager.isLoggedIn && dataManager.userType == AppConstants.UserRoleType.PARENT.value

    fun isGuest() = !dataManager.isLoggedIn

    fun isCurrentUser(userId: Int) = dataManager.isLoggedIn && dataManager.currentUser.id == userId

    fun isOwner(ownerId: Int) = isCurrentUser(ownerId)

    /** The organisation's tutors manage its free resources. */
    fun hasManageAccess() = isTutor()

    /** Full access is a managing tutor's on the free resources, where no batch owner is asked. */
    fun hasFullAccess() = freeResource && hasManageAccess()

    fun canShowOptions() = isTutor()

    fun canEditFolders() = hasManageAccess()

    /** [seconds] as m:ss or h:mm:ss. */
    fun formatDuration(seconds: String) = ((seconds.toLongOrNull() ?: 0L) * 1000).formatDuration()

    /** The help videos the app offers, from its own list. */
    fun getHelpVideos(): List<HelpVideoData> =
        ValmeraApplication.context.resources.openRawResource(R.raw.help_videos).reader().use {
            // Parsed again from the bundled raw JSON on every call. The TypeToken keeps the
            // element type for Gson.
            Gson().fromJson(it, object : TypeToken<List<HelpVideoData>>() {}.type)
        }

    fun getOrganizationDetails() = organizationDetails

    /** The share card for videos, a fresh copy each time (its text has the {videoName} and {videoId} placeholders). */
    fun getSharingData() = sharingData?.copy()

    fun setVideoId(videoId: Int) {
        this.videoId = videoId
    }

    fun getVideoId() = videoId

    fun createSubscriptions(vararg args: String): Array<String> = arrayOf(*args)

    fun isLoading() = loading

    fun hasMore() = hasMore

    /**
     * Only page and hasMore go back to their start; loading is left as it is.
     */
    fun resetPagination() {
        page = 1
        hasMore = true
    }

    fun fetchFreeResources(tagIds: String?, query: String?, sortBy: String?) = fetch(null, tagIds, query, sortBy)

    fun fetchTutorBatchResources(batchCode: String?, tagIds: String?, query: String?, sortBy: String?) =
        fetch(batchCode, tagIds, query, sortBy)

    /** The server leaves out the hidden videos for a student. */
    fun fetchStudentBatchResources(batchCode: String?, tagIds: String?, query: String?, sortBy: String?) =
        fetch(batchCode, tagIds, query, sortBy)

    private fun fetch(batchCode: String?, tagIds: String?, query: String?, sortBy: String?) {
        loading = true
        // Only the first page shows the progress indicator; later pages load without it.
        if (page == 1) view?.showProgress()
        val request = api().resources(batchCode, folderId, tagIds, query, sortBy, page)
        pageRequest = request
        call(request) {
            val data = it.data
            if (data != null) {
                // Example: after page 2 of a folder holding 45 items, 2*20 = 40 < 45, so one more
                // page follows; with 40 items it stops. hasMore is left unchanged when the answer
                // has no data.
                hasMore = page * PAGE_SIZE < data.foldersCount + data.videoCount
                sharingData = data.sharingData
                organizationDetails = data.organization
            }
            // The page advances before the view hears of the result, so a fetch started from
            // onResourcesLoaded asks for the next page.
            page++
            view?.onResourcesLoaded(it)
        }
    }

    fun loadTags() = call(api().tags(batch?.batchCode)) { view?.onTagsSelected(it.data ?: ArrayList()) }

    fun renameFreeResource(id: Int, name: String, position: Int) = rename(id, name, position)

    fun renameBatchResource(id: Int, name: String, position: Int) = rename(id, name, position)

    private fun rename(id: Int, name: String, position: Int) =
        call(api().renameVideo(id, JsonObject().apply { addProperty("title", name) })) {
            // The server's title wins, and the typed name stands in when the answer has none.
            // position goes back to the view unchanged.
            val title = it.data?.title ?: name
            view?.onRenameResult(title, "Renamed to $title", position)
        }

    /**
     * Visible maps to isHidden 0 and hidden to 1. The view hears the requested state only after
     * the server accepts it.
     */
    fun updateResourceStatus(id: Int, active: Boolean) =
        call(api().updateVideoStatus(id, JsonObject().apply { addProperty("isHidden", if (active) 0 else 1) })) {
            view?.onResourceVisibilityChanged(active)
        }

    fun deleteResource(id: Int) = call(api().deleteVideo(id)) {
        view?.onResourceDeleted()
        // After a delete the list is reloaded with clear set.
        view?.refreshList(true)
    }

    fun deleteFreeFolder(id: Int, isFreeResource: Boolean) = deleteFolder(id)

    fun deleteBatchFolder(id: Int, batchCode: String?) = deleteFolder(id)

    private fun deleteFolder(id: Int) = call(api().deleteFolder(id)) { view?.refreshList(true) }

    private fun <T> call(request: Single<T>, onSuccess: (T) -> Unit) {
        // Captured when the request is made, so a newer page fetch replacing pageRequest doesn't
        // change how this one ends.
        val isPageFetch = request === pageRequest
        disposables.add(request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (isPageFetch) loading = false
                // A page fetch always hides the progress. Other requests hide it only when no page
                // is loading, so a rename that finishes doesn't cut a first-page indicator short.
                if (isPageFetch || !loading) view?.hideProgress()
                onSuccess(it)
            }, {
                if (isPageFetch) loading = false
                if (isPageFetch || !loading) view?.hideProgress()
                // Errors take the same loading and progress steps as success, then show the
                // message, and page is not advanced.
                view?.showError(it.localizedMessage)
            }))
    }

    /**
     * The API is looked up from the preferences for each request rather than kept.
     */
    private fun api() = dataManager.api(ResourcesApi::class.java)

    private companion object {
        // Items per page, as used by the hasMore check in fetch.
        const val PAGE_SIZE = 20
    }
}
