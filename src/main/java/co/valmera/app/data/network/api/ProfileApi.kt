/*
 * Declares the Retrofit calls for one user's profile, each addressed by userId in the path and
 * returning an RxJava Single that emits the parsed reply once or fails. Replies are wrapped in
 * DataResponse except for tabs and payments, whose models are parsed from the whole body.
 */
package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.DataResponse
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.TabsResponseModel
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel
import co.valmera.app.ui.shared.profile.tabs.ProfileTabRows
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** A user's profile: its tabs and what each shows, its info sections, picture and status. */
interface ProfileApi {
    @GET("v1/profiles/{userId}/tabs")
    fun tabs(@Path("userId") userId: Int): Single<TabsResponseModel>

    /**
     * The picture, status and remove calls all answer with the user's MetaData, so the same model
     * comes back whichever of them is made.
     */
    @PUT("v1/profiles/{userId}/picture")
    fun updatePicture(@Path("userId") userId: Int, @Body body: JsonObject): Single<DataResponse<MetaData>>

    @PUT("v1/profiles/{userId}/status")
    fun updateStatus(@Path("userId") userId: Int, @Body body: JsonObject): Single<DataResponse<MetaData>>

    @DELETE("v1/profiles/{userId}")
    fun remove(@Path("userId") userId: Int): Single<DataResponse<MetaData>>

    @GET("v1/profiles/{userId}/info")
    fun info(@Path("userId") userId: Int): Single<DataResponse<ArrayList<InfoAdapterModel>>>

    /**
     * saveInfo answers with the same section list type that info returns.
     */
    @PUT("v1/profiles/{userId}/info")
    fun saveInfo(@Path("userId") userId: Int, @Body body: JsonObject): Single<DataResponse<ArrayList<InfoAdapterModel>>>

    @GET("v1/profiles/{userId}/rows/{tabName}")
    fun rows(@Path("userId") userId: Int, @Path("tabName") tabName: String): Single<DataResponse<ProfileTabRows>>

    /**
     * addToBatch answers with ProfileTabRows, the type rows returns for a tab.
     */
    @POST("v1/profiles/{userId}/batches")
    fun addToBatch(@Path("userId") userId: Int, @Body body: JsonObject): Single<DataResponse<ProfileTabRows>>

    @GET("v1/profiles/{userId}/payments")
    fun payments(@Path("userId") userId: Int): Single<PaymentsResponseModel>
}
