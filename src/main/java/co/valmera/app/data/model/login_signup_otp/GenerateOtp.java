package co.valmera.app.data.model.login_signup_otp;

import co.valmera.app.data.model.base.BaseResponseModel;
import com.google.gson.annotations.SerializedName;

/** The answer to an OTP request: the session the code belongs to. */
public class GenerateOtp extends BaseResponseModel {

    @SerializedName("data")
    private GenerateOtpResponse data;

    public GenerateOtpResponse getData() {
        return data;
    }

    public static class GenerateOtpResponse {
        @SerializedName("sessionId")
        private long sessionId;

        public long getSessionId() {
            return sessionId;
        }
    }
}
