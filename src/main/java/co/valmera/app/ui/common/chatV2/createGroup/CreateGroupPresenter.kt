/*
 * Holds the paging state of one participants list and sends each chat request through call, which
 * runs it off the main thread, delivers the result on it and keeps the subscription in disposables
 * until onDetach clears them. Results go to the attached view, if there is one. fetchParticipants
 * records the page number and the counts that hasMore compares, so the screen checks isLoading and
 * hasMore before it asks for the next page.
 */
package co.valmera.app.ui.common.chatV2.createGroup

import app.ui.date.AppConstants
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.network.api.ChatApi
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/** Creates group chats, and lists, renames and manages a group's participants page by page. */
class CreateGroupPresenter<V : CreateGroupView>(private val dataManager: AppPreferences) {

    private var view: V? = null
    /**
     * Each participant fetch sets this flag. An error or the view's setLoading(false) clears it; a
     * successful page does not.
     */
    private var loading = false
    private var page = 0
    private var loadedCount = 0
    private var totalCount = 0
    private val disposables = CompositeDisposable()

    fun onAttach(view: V) {
        this.view = view
    }

    /** The screen is gone: its requests are cancelled and it is let go. */
    fun onDetach() {
        // clear, not dispose, so the same CompositeDisposable still accepts requests after a later
        // onAttach.
        disposables.clear()
        view = null
    }

    fun getCurrentUser(): UserBaseModel = dataManager.currentUser

    /** Anyone may open their own profile from a group; tutors may open the students'. */
    fun canViewOwnProfile() = true

    fun canViewParticipantProfile() = getCurrentUser().type == AppConstants.UserRoleType.TUTOR.value

    fun isLoading() = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /**
     * Example: totalCount 45 with pages of 20, 20 and 5 loaded gives loadedCount 45, so there are
     * no more pages.
     */
    fun hasMore() = loadedCount < totalCount

    /** The first page again (reset), or the next one, of the participants whose name or number has the query. */
    fun fetchParticipants(reset: Boolean, conversationId: String, query: String) {
        loading = true
        val next = if (reset) 1 else page + 1
        call(api().participants(conversationId, query, next, PAGE_SIZE)) {
            // page moves on only after a successful answer, so a failed fetch asks for the same
            // page next time.
            page = next
            // A missing response counts as an empty page with a total of 0, which ends paging.
            val list = it.participantsResponse?.participantList ?: ArrayList()
            loadedCount = (if (reset) 0 else loadedCount) + list.size
            totalCount = it.participantsResponse?.totalCount ?: 0
            view?.onParticipantsLoaded(it, reset, list)
        }
    }

    fun createGroup(type: Int, name: String, memberIds: ArrayList<Int>) {
        val body = JsonObject().apply {
            addProperty("type", type)
            addProperty("name", name)
            add("memberIds", JsonArray().apply { memberIds.forEach { add(it) } })
        }
        // If the answer carries no id, the view is not told.
        call(api().createGroup(body)) { it.data?.id?.let { id -> view?.onConversationCreated(id) } }
    }

    fun updateGroupName(conversationId: String, name: String) {
        call(api().renameGroup(conversationId, JsonObject().apply { addProperty("name", name) })) {
            // Falls back to the name that was sent if the answer carries none.
            view?.onGroupNameUpdated(it.data?.conversationName ?: name)
        }
    }

    fun updateReplyPermission(conversationId: String, userId: Int, canReply: Int) {
        call(api().updateParticipant(conversationId, userId, JsonObject().apply { addProperty("canReply", canReply) })) {
            view?.reloadParticipants()
        }
    }

    fun removeParticipant(conversationId: String, userId: Int) {
        call(api().removeParticipant(conversationId, userId)) { view?.reloadParticipants() }
    }

    private fun <T> call(request: Single<T>, onSuccess: (T) -> Unit) {
        disposables.add(request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSuccess(it) }, { loading = false; view?.showError(it.localizedMessage) }))
    }

    private fun api() = dataManager.api(ChatApi::class.java)

    companion object {
        const val PAGE_SIZE = 20
    }
}
