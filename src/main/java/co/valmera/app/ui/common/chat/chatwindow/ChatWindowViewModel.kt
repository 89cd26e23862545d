/*
 * Holds the conversation across configuration changes. open() settles on a conversation id, stores
 * it and publishes the messages. send() posts text to that id and publishes the message returned.
 * Each publishes loading, then success or error, through its own LiveData. All their subscriptions
 * share one composite, cleared with the view model.
 */
package co.valmera.app.ui.common.chat.chatwindow

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.network.api.ChatWindowApi
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import shared.app.core.ui.base.Resource

/** A conversation with one user: finds or starts it, loads its messages and sends new ones. */
class ChatWindowViewModel(private val dataManager: AppPreferences) : ViewModel() {

    private val messages = MutableLiveData<Resource<List<ChatWindowMessage>>>()
    private val sent = MutableLiveData<Resource<ChatWindowMessage>>()
    private val disposables = CompositeDisposable()
    /**
     * Set only once open() has an id; until then send() does nothing.
     */
    private var conversationId: String? = null

    fun getMessages(): LiveData<Resource<List<ChatWindowMessage>>> = messages

    fun getSent(): LiveData<Resource<ChatWindowMessage>> = sent

    /** Loads the conversation [conversationId], or first finds or starts the one with [userId] (from a source such as a batch). */
    fun open(conversationId: String?, userId: Int, source: Int, sourceId: Int) {
        messages.value = Resource.loading()
        // A known id needs no request. Otherwise the id is read from the openConversation
        // response.
        val id = if (conversationId != null) Single.just(conversationId)
        else api().openConversation(JsonObject().apply {
            addProperty("userId", userId)
            addProperty("source", source)
            addProperty("sourceId", sourceId)
        }).map { it.data!!.id!! }
        // The id is stored before the messages are fetched, so sending works even if loading the
        // messages fails.
        disposables.add(id.flatMap { this.conversationId = it; api().messages(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ messages.value = Resource.success(it.data.orEmpty()) }, { messages.value = Resource.error(it) }))
    }

    fun send(text: String) {
        // A send before the id is known is dropped, and the sent state is left unchanged.
        val id = conversationId ?: return
        sent.value = Resource.loading()
        disposables.add(api().send(id, JsonObject().apply { addProperty("text", text) })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sent.value = Resource.success(it.data) }, { sent.value = Resource.error(it) }))
    }

    private fun api() = dataManager.api(ChatWindowApi::class.java)

    override fun onCleared() {
        disposables.clear()
    }
}
