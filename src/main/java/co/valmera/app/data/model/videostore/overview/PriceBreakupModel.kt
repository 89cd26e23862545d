/*
 * Gson target for a four-part price breakup. Every amount is kept as the string the JSON sends, so
 * callers must parse before doing any arithmetic.
 */
package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

class PriceBreakupModel {

    @SerializedName("ownerShare")
    var ownerShare: String? = null

    @SerializedName("sellingPrice")
    var sellingPrice: String? = null

    @SerializedName("handlingCharges")
    var handlingCharges: String? = null

    @SerializedName("yourShare")
    var yourShare: String? = null
}
