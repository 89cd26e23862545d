/*
 * Gson target for resale pricing: a description and several reseller amounts.
 */
package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

class ResalePricingModel {

    @SerializedName("description")
    var description: String? = null

    @SerializedName("resellerShare")
    var resellerShare: String? = null

    @SerializedName("effectiveResellingPrice")
    var effectiveResellingPrice: String? = null

    /**
     * The only numeric field here. The other prices stay strings, so they need parsing before they
     * can be compared with it.
     */
    @SerializedName("resellerMinimumPrice")
    var resellerMinimumPrice: Float? = null

    @SerializedName("priceShare")
    var priceShare: String? = null

    @SerializedName("minPrice")
    var minPrice: String? = null
}
