package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.UserBaseModel
import com.google.gson.annotations.SerializedName

/** The answer to a verified OTP: the session token and its user. */
class VerifyOtp : BaseResponseModel() {
    @SerializedName("data")
    var data: VerifyOtpResponse? = null

    class VerifyOtpResponse {
        @SerializedName("token")
        var token: String? = null

        @SerializedName("user")
        var user: UserBaseModel? = null
    }
}
