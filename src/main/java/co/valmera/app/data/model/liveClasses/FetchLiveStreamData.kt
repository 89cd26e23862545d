/*
 * Holds live-stream pricing: per-live cost, minimum lives, tax, remaining duration, a text and
 * negative credits, each mapped from the JSON key of the same name.
 */
package co.valmera.app.data.model.liveClasses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FetchLiveStreamData {

    /**
     * Numeric fields start at -1 and stay so when their key is absent from the JSON.
     */
    @SerializedName("perLiveCost")
    @Expose
    var perLiveCost: Float? = -1f

    @SerializedName("minimumLive")
    @Expose
    var minimumLive: Int? = -1

    @SerializedName("text")
    @Expose
    var text: String? = ""

    @SerializedName("tax")
    @Expose
    var tax: Float? = -1f

    @SerializedName("durationLeft")
    @Expose
    var durationLeft: String? = ""

    @SerializedName("negativeCredits")
    @Expose
    var negativeCredits: Long? = -1

}
