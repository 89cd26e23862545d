package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.notifications.NotificationRecipientsModel
import co.valmera.app.data.model.notifications.NotificationResponseModel
import co.valmera.app.data.model.sms.SmsCountDetailModel
import co.valmera.app.ui.common.notifications.landing.LandingModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** Custom notifications: SMS units of a text, recipients, landing screens, creating and editing. */
interface NotificationApi {
    /** Body: text, type. */
    @POST("v1/sms/count")
    fun smsCount(@Body body: JsonObject): Single<DataResponse<SmsCountDetailModel>>

    @GET("v1/notifications/recipients")
    fun recipients(): Single<NotificationRecipientsModel>

    @GET("v1/notifications/landing")
    fun landingScreens(): Single<DataResponse<LandingScreens>>

    @POST("v1/notifications")
    fun create(@Body body: JsonObject): Single<DataResponse<NotificationResponseModel.NotificationData>>

    @PUT("v1/notifications/{id}")
    fun edit(@Path("id") id: Int, @Body body: JsonObject): Single<DataResponse<NotificationResponseModel.NotificationData>>

    /** The screens a notification may open, and how many notifications were sent so far. */
    class LandingScreens {
        var screens: ArrayList<LandingModel>? = null
        var totalNotificationCount: Int = 0
    }
}
