/*
 * Describes one choice in a bottom sheet: its text, its icon and its deeplink. Gson fills each
 * field from the JSON key of the same name, and any absent key leaves that field null.
 */
package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BottomSheetOption {
    @Expose
    @SerializedName("text")
    var text: String? = null

    @Expose
    @SerializedName("icon")
    var icon: String? = null

    @Expose
    @SerializedName("deeplink")
    var deeplink: DeeplinkModel? = null
}
