/*
 * Describes a promo card with two icons, a heading, text, a background colour and a deeplink.
 * Every string defaults to empty and the deeplink defaults to null.
 */
package co.valmera.app.data.model.liveClasses

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.SerializedName

data class LiveCardPromo(
        @SerializedName("icon")
        var icon: String? = "",
        @SerializedName("nextIcon")
        var nextIcon: String? = "",
        @SerializedName("heading")
        var heading: String? = "",
        @SerializedName("text")
        var text: String? = "",
        @SerializedName("bgColor")
        var bgColor: String? = "",
        @SerializedName("deeplink")
        var deeplink: DeeplinkModel? = null
)
