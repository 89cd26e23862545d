package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.grow.videos.GrowVideoTemplateFormModel
import co.valmera.app.data.model.grow.videos.MyVideoTemplateModel
import co.valmera.app.data.model.grow.videos.VideoTemplates
import co.valmera.app.data.model.jwplayer.SubscriberData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The course video player's calls, and the marketing ("grow") videos: templates, their forms and one's own videos. */
interface VideoApi {
    @GET("v1/organizations/{id}")
    fun organization(@Path("id") id: Long): Single<DataResponse<OrganizationDetails>>

    /** Body: url (the hosted video's key); answers the playable url. */
    @POST("v1/videos/url")
    fun videoUrl(@Body body: JsonObject): Single<DataResponse<JsonObject>>

    /** Body: watchedDuration, count, position (ms), eventType. */
    @POST("v1/contents/{id}/stats")
    fun videoStats(@Path("id") contentId: String, @Body body: JsonObject): Single<DataResponse<JsonObject>>

    @POST("v1/analytics/subscriber")
    fun subscriberData(@Body data: SubscriberData): Single<DataResponse<JsonObject>>

    @GET("v1/grow/categories")
    fun templateCategories(): Single<DataResponse<List<NameId>>>

    @GET("v1/grow/categories/{id}/templates")
    fun templates(@Path("id") categoryId: Int): Single<DataResponse<VideoTemplates>>

    @GET("v1/grow/templates/{id}/form")
    fun templateForm(
        @Path("id") templateId: Int,
        @Query("recipientType") recipientType: String?,
        @Query("recipientId") recipientId: Int?
    ): Single<DataResponse<GrowVideoTemplateFormModel>>

    /** The courses ("course") or batches ("batch") a video can be made for. */
    @GET("v1/grow/recipients")
    fun recipients(@Query("type") type: String): Single<DataResponse<List<NameId>>>

    @GET("v1/grow/videos")
    fun myVideos(): Single<DataResponse<List<MyVideoTemplateModel>>>

    /** Body: templateId, recipientType, recipientId, fields {key: value}. */
    @POST("v1/grow/videos")
    fun createVideo(@Body body: JsonObject): Single<DataResponse<MyVideoTemplateModel>>

    @DELETE("v1/grow/videos/{id}")
    fun deleteVideo(@Path("id") videoId: Int): Single<DataResponse<MyVideoTemplateModel>>
}
