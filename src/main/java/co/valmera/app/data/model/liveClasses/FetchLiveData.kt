/*
 * Holds live-class credit data: allotted and remaining duration as strings, a percentage, a
 * student cap, a recharge message and an optional promo card.
 */
package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument constructor exists and keys absent from the JSON
 * keep these defaults.
 */
data class FetchLiveData(
        @SerializedName("durationAlloted")
        var durationAlloted: String? = "",
        @SerializedName("durationLeft")
        var durationLeft: String? = "",
        @SerializedName("percentage")
        var percentage: Double? = null,
        @SerializedName("maxStudents")
        var maxStudents: Int? = 0,
        @SerializedName("rechargeMessage")
        var rechargeMessage: String = "",
        @SerializedName("liveCardPromo")
        var liveCardPromo: LiveCardPromo? = null
)
