package co.valmera.app.data.model.dynamiccards

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** The fixed cards of the home pages. */
class Fixed {
    /** The user's subscription card, shown on top of the home and grow pages. */
    @Parcelize
    class FixedModel(
        @SerializedName("title") val title: String? = null,
        @SerializedName("subTitle") val subTitle: String? = null,
    ) : Parcelable
}
