/*
 * Retrofit service for group chats, where a conversation is keyed by a string id and a participant
 * by an integer user id. Creating, renaming, adding to or removing from a group answers with the
 * updated Conversation, while updating one participant answers with that ChatUser. participants
 * and recipients page through users with query, page and limit. filters fetches FiltersData, and
 * broadcast posts a JSON body and gets its answer back as untyped JSON.
 */
package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.ChatUsersResponseModel
import co.valmera.app.data.model.chatV2.Conversation
import co.valmera.app.data.model.chatV2.ParticipantsResponseModel
import co.valmera.app.data.model.chatV2.filters.FiltersData
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** Group chats and their participants, the recipients a chat or broadcast can go to, and broadcasts. */
interface ChatApi {
    @GET("v1/chat/groups/{id}/participants")
    fun participants(@Path("id") conversationId: String, @Query("query") query: String,
                     @Query("page") page: Int, @Query("limit") limit: Int): Single<ParticipantsResponseModel>

    @POST("v1/chat/groups")
    fun createGroup(@Body body: JsonObject): Single<DataResponse<Conversation>>

    @PUT("v1/chat/groups/{id}")
    fun renameGroup(@Path("id") conversationId: String, @Body body: JsonObject): Single<DataResponse<Conversation>>

    @POST("v1/chat/groups/{id}/participants")
    fun addParticipants(@Path("id") conversationId: String, @Body body: JsonObject): Single<DataResponse<Conversation>>

    @PUT("v1/chat/groups/{id}/participants/{userId}")
    fun updateParticipant(@Path("id") conversationId: String, @Path("userId") userId: Int,
                          @Body body: JsonObject): Single<DataResponse<ChatUser>>

    @DELETE("v1/chat/groups/{id}/participants/{userId}")
    fun removeParticipant(@Path("id") conversationId: String, @Path("userId") userId: Int): Single<DataResponse<Conversation>>

    /**
     * Retrofit leaves a null conversationId out of the URL. The four filter strings are non-null,
     * so each is always sent, even when empty.
     */
    @GET("v1/chat/recipients")
    fun recipients(@Query("conversationId") conversationId: String?,
                   @Query("query") query: String, @Query("page") page: Int, @Query("limit") limit: Int,
                   @Query("batchIds") batchIds: String, @Query("courseIds") courseIds: String,
                   @Query("appDownloads") appDownloads: String, @Query("userTypes") userTypes: String): Single<ChatUsersResponseModel>

    @GET("v1/chat/filters")
    fun filters(): Single<FiltersData>

    @POST("v1/chat/broadcasts")
    fun broadcast(@Body body: JsonObject): Single<DataResponse<JsonObject>>
}
