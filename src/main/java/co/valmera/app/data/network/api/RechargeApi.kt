package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** SMS credits and live-class hours: their balance and price, and recharging them after a payment. */
interface RechargeApi {
    @GET("v1/sms/details")
    fun smsDetails(): Single<SmsDetailsModel>

    @GET("v1/live/details")
    fun liveDetails(): Single<LiveStreamResponseModel>

    /** Body: paymentId, amount (paise), units. */
    @POST("v1/sms/recharge")
    fun rechargeSms(@Body body: JsonObject): Single<DataResponse<JsonObject>>

    /** Body: paymentId, amount (paise), units (hours). */
    @POST("v1/live/recharge")
    fun rechargeLive(@Body body: JsonObject): Single<DataResponse<JsonObject>>
}
