/*
 * Retrofit service for one announcement addressed by its numeric id: update sends a JSON body with
 * PUT, delete sends DELETE, and each answers with a NoticeHistoryItem.
 */
package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.notices.history.NoticeHistoryItem
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.PUT
import retrofit2.http.Path

/** Editing and deleting a posted announcement. */
interface AnnouncementApi {
    @PUT("v1/announcements/{id}")
    fun update(@Path("id") id: Int, @Body body: JsonObject): Single<DataResponse<NoticeHistoryItem>>

    @DELETE("v1/announcements/{id}")
    fun delete(@Path("id") id: Int): Single<DataResponse<NoticeHistoryItem>>
}
