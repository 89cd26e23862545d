/*
 * Gson target for the coupon label block under CouponDetailModel.label. It carries texts, colour
 * strings, an image, a redeem id and an optional CouponButtonModel.
 */
package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

class CouponLabelModel {

    @SerializedName("code")
    var code: String? = null

    /**
     * The JSON keys "hiperlink", "hiperlinkColor" and "secondarytext" are matched exactly as
     * spelled. Only the Kotlin property names can be renamed freely.
     */
    @SerializedName("hiperlink")
    var hyperLink: String? = null

    @SerializedName("hiperlinkColor")
    var hyperLinkColor: String? = null

    @SerializedName("img")
    var image: String? = null

    @SerializedName("linkText")
    var linkText: String? = null

    @SerializedName("linkTextColor")
    var linkTextColor: String? = null

    @SerializedName("redeemId")
    var redeemId: String? = null

    @SerializedName("secondarytext")
    var secondaryText: String? = null

    @SerializedName("secondaryTextColor")
    var secondaryTextColor: String? = null

    @SerializedName("button")
    var submitButton: CouponButtonModel? = null

    @SerializedName("text")
    var text: String? = null


}
