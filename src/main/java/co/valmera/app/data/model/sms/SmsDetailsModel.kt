package co.valmera.app.data.model.sms

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** The organisation's SMS credits and their price. */
class SmsDetailsModel : BaseResponseModel() {

    @SerializedName("data")
    var data: SmsDetailsData? = null

    /** perSmsCost is in paise; tax is a percentage. */
    class SmsDetailsData {
        @SerializedName("smsLeft")
        var smsLeft: Long = 0

        @SerializedName("minimumSMS")
        var minimumSMS: Long = 0

        @SerializedName("perSmsCost")
        var perSmsCost: Long = 0

        @SerializedName("tax")
        var tax: Float? = null

        @SerializedName("text")
        var text: String? = null
    }
}
