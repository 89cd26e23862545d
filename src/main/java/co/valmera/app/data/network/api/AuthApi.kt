/*
 * Retrofit service for the OTP login steps and for logout. generateOtp, resendOtp and verifyOtp
 * each post a JSON body; the first two answer with GenerateOtp, and verifyOtp answers with
 * VerifyOtp.
 */
package co.valmera.app.data.network.api

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.login_signup_otp.GenerateOtp
import co.valmera.app.data.model.login_signup_otp.VerifyOtp
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

/** Login with an OTP, and logout. */
interface AuthApi {
    @POST("v1/otp/generate")
    fun generateOtp(@Body body: JsonObject): Single<GenerateOtp>

    @POST("v1/otp/resend")
    fun resendOtp(@Body body: JsonObject): Single<GenerateOtp>

    @POST("v1/otp/verify")
    fun verifyOtp(@Body body: JsonObject): Single<VerifyOtp>

    @POST("v1/logout")
    fun logout(): Single<BaseResponseModel>
}
