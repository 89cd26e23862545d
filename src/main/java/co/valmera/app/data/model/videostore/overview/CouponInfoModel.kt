/*
 * Gson target for one coupon: code, name, label text, expiry and link objects, and a redeem id.
 * Each stays null when its key is absent.
 */
package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

class CouponInfoModel {

    @SerializedName("code")
    var code: String? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("label")
    var label: String? = null

    @SerializedName("expire")
    var expire: ExpireDetails? = null

    @SerializedName("link")
    var link: CouponLinkDetails? = null

    @SerializedName("redeemId")
    var redeemId: String? = null
}
