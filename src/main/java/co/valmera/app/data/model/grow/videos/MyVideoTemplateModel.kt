package co.valmera.app.data.model.grow.videos

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A video the tutor made from a template. */
@Parcelize
data class MyVideoTemplateModel(
    @SerializedName("videoId") val videoId: Int? = null,
    @SerializedName("videoTitle") val videoTitle: String? = null,
    @SerializedName("videoUrl") val videoUrl: String? = null,
    @SerializedName("shareText") val shareText: String? = null,
    @SerializedName("categoryType") val categoryType: String? = null
) : Parcelable
