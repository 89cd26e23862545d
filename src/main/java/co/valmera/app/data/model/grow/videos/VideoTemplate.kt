package co.valmera.app.data.model.grow.videos

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * A marketing video template: its preview, and the edit screen it goes on to ("courseScreen", "batchScreen"
 * pick a recipient first; "defaultScreen" opens the form).
 */
@Parcelize
data class VideoTemplate(
    @SerializedName("templateId") val templateId: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("previewURL") val previewURL: String? = null,
    @SerializedName("templateFormScreen") val templateFormScreen: String? = null
) : Parcelable

/** A category's templates. */
class VideoTemplates {
    @SerializedName("videoTemplates")
    var videoTemplates: List<VideoTemplate>? = null
}
