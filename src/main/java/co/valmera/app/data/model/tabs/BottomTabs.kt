package co.valmera.app.data.model.tabs

import com.google.gson.annotations.SerializedName

/**
 * A bottom tab of a home screen as the server sends it: the screen it shows (SCREEN_HOME, SCREEN_BATCHES …),
 * its label, its icon and selected icon, the page's query, and the "new" and highlight flags (ChatOption values).
 */
class BottomTabs(
    @SerializedName("screen") val screen: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("selectedImageUrl") val selectedImageUrl: String? = null,
    @SerializedName("query") val query: String? = null,
    @SerializedName("isNew") val isNew: Int? = null,
    @SerializedName("isHighlighted") val isHighlighted: Int? = null,
)
