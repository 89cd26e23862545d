/*
 * Gson target for a coupon button: the JSON key "val" fills value, and any missing key leaves its
 * property null.
 */
package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

class CouponButtonModel {

    @SerializedName("text")
    var text: String? = null

    @SerializedName("val")
    var value: Long? = null

    @SerializedName("color")
    var color: String? = null
}
