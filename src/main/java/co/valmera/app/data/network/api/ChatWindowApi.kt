/*
 * Retrofit service for one-to-one conversations. openConversation posts a JSON body and answers
 * with a Conversation, imported under the alias ChatWindowConversation. The string conversation id
 * then addresses messages, which returns a plain List, and send, which answers with one
 * ChatWindowMessage.
 */
package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.chatV2.Conversation as ChatWindowConversation
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowMessage
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** One-to-one conversations: found or started with a user, their messages, and sending one. */
interface ChatWindowApi {
    @POST("v1/conversations")
    fun openConversation(@Body body: JsonObject): Single<DataResponse<ChatWindowConversation>>

    @GET("v1/conversations/{id}/messages")
    fun messages(@Path("id") conversationId: String): Single<DataResponse<List<ChatWindowMessage>>>

    @POST("v1/conversations/{id}/messages")
    fun send(@Path("id") conversationId: String, @Body body: JsonObject): Single<DataResponse<ChatWindowMessage>>
}
