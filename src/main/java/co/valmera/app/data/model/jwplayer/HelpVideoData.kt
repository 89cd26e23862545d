package co.valmera.app.data.model.jwplayer

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.SerializedName

/** A help video offered on a screen: its type (the screen it helps with), button text and where it plays. */
class HelpVideoData(
    @SerializedName("type") val type: String? = null,
    @SerializedName("buttonText") val buttonText: String? = null,
    @SerializedName("deeplink") val deeplink: DeeplinkModel? = null,
)
