/*
 * Gson target for one price line of a coupon. Every attribute, including value, stays the string
 * the JSON gave, with no parsing here.
 */
package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

class CouponPriceDetail {

    @SerializedName("fontSize")
    var fontSize: String? = null


    @SerializedName("fontWeight")
    var fontWeight: String? = null


    @SerializedName("label")
    var label: String? = null

    @SerializedName("line")
    var line: String? = null

    @SerializedName("value")
    var value: String? = null


}
