/*
 * Drives the study-material screen: results reach the view only between attachView and detachView,
 * and detachView also drops requests still running. fetchStudyMaterial pages through the current
 * folder, tracking page and hasMore, and exposes loading so the screen can decide when to ask for
 * more. Every request goes through call, which runs it on the io scheduler, delivers on the main
 * thread and sends success or failure back to the view. The batch id is sent only after
 * setIsBatchResource(true); otherwise 0 is sent.
 */
package app.core.main.ui.common.resources.material

import app.ui.date.AppConstants
import co.valmera.app.data.model.freeresources.MultilevelFolderResponse
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.api.ResourcesApi
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/**
 * Loads a study-material folder (the free material's, or a batch's) page by page and makes the changes its
 * screen asks for: folders, files and the batch's link.
 */
class StudyMaterialPresenter<V : StudyMaterialView>(val dataManager: AppPreferences) {

    private var view: V? = null
    private val disposables = CompositeDisposable()
    private var batchId = 0
    private var isBatchResource = false
    private var folderId = 0
    /**
     * The next page to request, starting at 1; each successful page fetch advances it by one.
     */
    private var page = 1
    private var hasMore = true
    /**
     * True from the start of fetchStudyMaterial until its request succeeds or fails.
     */
    private var loading = false
    /**
     * The latest page request; call compares by identity against it to tell a page fetch from
     * every other request.
     */
    private var pageRequest: Single<*>? = null

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        // clear disposes the running subscriptions but leaves the container usable, so the
        // presenter can be attached again.
        disposables.clear()
        view = null
    }

    fun setBatchId(batchId: Int) {
        this.batchId = batchId
    }

    fun setIsBatchResource(isBatchResource: Boolean) {
        this.isBatchResource = isBatchResource
    }

    fun setFolderId(folderId: Int) {
        this.folderId = folderId
    }

    /**
     * A logged-out user has no role, so each role check requires login first.
     */
    fun isTutor() = dataManager.isLoggedIn && dataManager.userType == AppConstants.UserRoleType.TUTOR.value

    fun isParent() = dataManager.isLoggedIn && dataManager.userType == AppConstants.UserRoleType.PARENT.value

    fun isGuest() = !dataManager.isLoggedIn

    /** The organisation's tutors manage its free study material. */
    fun hasFreeResourcePermission() = isTutor()

    fun isOwner(ownerId: Int) = dataManager.isLoggedIn && dataManager.currentUser.id == ownerId

    fun buildPermissions(vararg permissions: String): Array<String> = arrayOf(*permissions)

    fun isLoading() = loading

    fun hasMoreItems() = hasMore

    /**
     * Call before loading from the first page again, for example after a filter change; the next
     * fetch then shows the refreshing indicator.
     */
    fun resetPaging() {
        page = 1
        hasMore = true
    }

    /** Loads the next page of the folder with the filter, search and sort given. */
    fun fetchStudyMaterial(tagIds: String?, query: String?, sortBy: String?) {
        loading = true
        // Only the first page shows the refreshing indicator; later pages load without it.
        if (page == 1) view?.showRefreshing()
        val request = api().studyMaterial(if (isBatchResource) batchId else 0, folderId, tagIds, query, sortBy, page)
        pageRequest = request
        call(request) {
            // A missing response body is treated as an empty folder, so the view still gets a
            // result.
            val folder = it.data ?: MultilevelFolderResponse.MultilevelFolder()
            // For example, on page 2 of a folder with 35 folders and 10 files, 2 × 20 = 40 < 45,
            // so a third page may follow; on page 3, 60 < 45 is false and paging stops.
            hasMore = page * PAGE_SIZE < folder.foldersCount + folder.attachmentsCount
            page++
            view?.onStudyMaterialFetched(folder)
        }
    }

    fun fetchTags(batchCode: String) = call(api().tags(batchCode)) { view?.onTagsFetched(it.data ?: ArrayList()) }

    fun updateStudyMaterialLink(batchCode: String, url: String, isEdit: Boolean) =
        call(api().updateStudyMaterialLink(batchCode, JsonObject().apply {
            addProperty("url", url)
            addProperty("isEdit", isEdit)
        })) { view?.onRefreshNeeded() }

    fun deleteFolder(id: Int) = call(api().deleteFolder(id)) { view?.onStudyMaterialChanged() }

    fun deleteAttachment(attachment: Attachment) = call(api().deleteAttachment(attachment.id)) { view?.onStudyMaterialChanged() }

    fun renameAttachment(id: Int, newName: String, position: Int) =
        call(api().renameAttachment(id, JsonObject().apply { addProperty("fileName", newName) })) {
            // The name the server returns is preferred; if the response has none, the requested
            // name is shown.
            view?.onAttachmentRenamed(position, it.data?.fileName ?: newName, "Renamed to $newName")
        }

    /** Adds uploaded files to the folder. */
    fun addAttachments(attachments: ArrayList<Attachment>) {
        val list = JsonArray()
        attachments.forEach { a -> list.add(JsonObject().apply { addProperty("url", a.url); addProperty("fileName", a.fileName) }) }
        call(api().addAttachments(JsonObject().apply {
            addProperty("folderId", folderId)
            // Uses the same rule as the page request: 0 unless the folder belongs to a batch.
            addProperty("batchId", if (isBatchResource) batchId else 0)
            add("attachments", list)
        })) { view?.onStudyMaterialChanged() }
    }

    private fun <T> call(request: Single<T>, onSuccess: (T) -> Unit) {
        // Decided before subscribing: only the request still held in pageRequest counts as a page
        // fetch, so a newer page fetch takes over clearing loading.
        val isPageFetch = request === pageRequest
        disposables.add(request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (isPageFetch) loading = false
                // Requests other than the page fetch hide the indicator only when no page fetch is
                // running, so a finishing delete does not hide a page load's spinner.
                if (isPageFetch || !loading) view?.hideRefreshing()
                onSuccess(it)
            }, {
                if (isPageFetch) loading = false
                if (isPageFetch || !loading) view?.hideRefreshing()
                view?.showError(it.localizedMessage)
                // Called after the error is shown, so the view can reset its own state.
                view?.onErrorHandled()
            }))
    }

    private fun api() = dataManager.api(ResourcesApi::class.java)

    private companion object {
        // Items per page, as assumed by the hasMore check.
        const val PAGE_SIZE = 20
    }
}
