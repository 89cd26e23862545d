package co.valmera.app.ui.common.chatV2.selectrecipient

import app.ui.date.AppConstants
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.network.api.ChatApi
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/**
 * Loads the users a chat, group or broadcast can go to, page by page, searched and filtered, and the
 * filters; adds picked users to a group.
 */
class SelectRecipientPresenter<V : SelectRecipientView>(private val dataManager: AppPreferences) {

    private var view: V? = null
    private var loading = false
    private var page = 0
    private var loadedCount = 0
    private var totalCount = 0

    fun onAttach(view: V) {
        this.view = view
    }

    /** Only tutors filter recipients by type, batch, course and app download. */
    fun isFilterEnabled() = dataManager.currentUser.type == AppConstants.UserRoleType.TUTOR.value

    /** A group needs at least two members besides its creator. */
    fun requiresMinimumParticipants() = true

    fun isLoading() = loading

    fun hasMoreItems() = loadedCount < totalCount

    fun buildPermissions(vararg permissions: String): Array<String> = arrayOf(*permissions)

    fun fetchFilters(isList: Boolean, batchId: Int?, courseId: Int?) {
        call(api().filters()) { view?.onFiltersLoaded(isList, it) }
    }

    /** The first page (reset) or the next one; a fetch for new filters (fromFilter) clears the selection. */
    fun fetchRecipients(conversationId: String?, reset: Boolean, query: String, batchIds: HashSet<Int>, courseIds: HashSet<Int>,
                        appDownloadIds: HashSet<Int>, userTypeIds: HashSet<Int>, fromFilter: Boolean = false) {
        loading = true
        val next = if (reset) 1 else page + 1
        val request = api().recipients(conversationId, query, next, PAGE_SIZE, batchIds.joinToString(","),
            courseIds.joinToString(","), appDownloadIds.joinToString(","), userTypeIds.joinToString(","))
        call(request) {
            loading = false
            page = next
            loadedCount = (if (reset) 0 else loadedCount) + it.data.users.size
            totalCount = it.data.totalCount
            view?.onUsersLoaded(!reset, it.data.users, it.data.totalCount, it.data.recipientAllowed, fromFilter)
        }
    }

    fun updateGroupParticipants(conversationId: String?, users: HashMap<Int, ChatUser>?, canReply: Int) {
        val body = JsonObject().apply {
            add("userIds", JsonArray().apply { users?.keys?.forEach { add(it) } })
            addProperty("canReply", canReply)
        }
        call(api().addParticipants(conversationId ?: "", body)) { view?.finishWithResult() }
    }

    private fun <T> call(request: Single<T>, onSuccess: (T) -> Unit) {
        request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSuccess(it) }, { loading = false; view?.showError(it.localizedMessage) })
    }

    private fun api() = dataManager.api(ChatApi::class.java)

    companion object {
        const val PAGE_SIZE = 20
    }
}
