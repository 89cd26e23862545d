/*
 * Retrofit service for fee records and their payment transactions, every answer wrapped in
 * DataResponse. A record is read, and its instalments are updated, by the numeric fee-record id;
 * recording a payment and sending a reminder take a transaction id instead. pay posts a JSON body
 * with no path id and answers with a list of FeeTransaction. settings and sendReminder return
 * untyped JSON.
 */
package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** Fee records and their instalments: editing, paying, recording a payment, reminders, tax settings. */
interface FeeApi {
    @GET("v1/fees/{id}")
    fun feeRecord(@Path("id") feeRecordId: Int): Single<DataResponse<PaymentsResponseModel.Data.ResponseData>>

    @PUT("v1/fees/{id}/instalments")
    fun updateInstalments(@Path("id") feeRecordId: Int, @Body body: JsonObject): Single<DataResponse<PaymentsResponseModel.Data.ResponseData>>

    @POST("v1/fees/transactions/pay")
    fun pay(@Body body: JsonObject): Single<DataResponse<List<FeeTransaction>>>

    @POST("v1/fees/transactions/{id}/record")
    fun recordPayment(@Path("id") transactionId: Int, @Body body: JsonObject): Single<DataResponse<FeeTransaction>>

    @POST("v1/fees/transactions/{id}/reminder")
    fun sendReminder(@Path("id") transactionId: Int, @Body body: JsonObject): Single<DataResponse<JsonObject>>

    @GET("v1/fees/settings")
    fun settings(): Single<DataResponse<JsonObject>>
}
