/*
 * Holds the texts, type, image and deeplink of one chat content item parsed by Gson. Every field
 * is nullable and starts as null, so an absent key leaves it null.
 */
package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Content {
    @Expose
    @SerializedName("headerText")
    var headerText: String? = null

    @Expose
    @SerializedName("nameText")
    var nameText: String? = null

    @Expose
    @SerializedName("tutorText")
    var tutorText: String? = null

    @Expose
    @SerializedName("timeText")
    var timeText: String? = null

    /**
     * Duration and expiresAt are kept as raw strings, and nothing here parses them or checks their
     * format.
     */
    @Expose
    @SerializedName("duration")
    var duration: String? = null

    @Expose
    @SerializedName("expiresAt")
    var expiresAt: String? = null

    @Expose
    @SerializedName("type")
    var type: String? = null

    @Expose
    @SerializedName("imageUrl")
    var imageUrl: String? = null

    @Expose
    @SerializedName("deeplink")
    var deeplink: DeeplinkModel? = null
}
