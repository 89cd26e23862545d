package co.valmera.app.data.model.tabs

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.SerializedName

/** A row of a home page's list (a batch, a conversation, a class, a course, a card): what it shows and where a tap leads. */
class HomeRow(
    @SerializedName("id") val id: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("subtitle") val subtitle: String? = null,
    @SerializedName("deeplink") val deeplink: DeeplinkModel? = null,
) {
    override fun toString() = listOfNotNull(title, subtitle).joinToString("\n")
}
