package co.valmera.app.data.model.sms

import com.google.gson.annotations.SerializedName

/**
 * How many SMS units a text takes (smsLength) and how full its last unit is (smsPercentage, 0..100),
 * with the rules behind the count (infoMessageList).
 */
class SmsCountDetailModel {
    @SerializedName("smsLength")
    var smsLength: Int = 0

    @SerializedName("smsPercentage")
    var smsPercentage: Float = 0f

    @SerializedName("infoMessageList")
    var infoMessageList: List<String>? = null
}
