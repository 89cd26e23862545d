package co.valmera.app.data.model.grow.videos

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** The backend's answer to a template's edit form. */
class GrowVideoTemplateFormModel {
    @SerializedName("videoTemplateFormModel")
    var videoTemplateFormModel: VideoTemplateFormModel? = null
}

/** The form that makes a video from a template, for a recipient (a course or a batch) when one was picked. */
@Parcelize
data class VideoTemplateFormModel(
    @SerializedName("templateId") val templateId: Int? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("recipientType") val recipientType: String? = null,
    @SerializedName("recipientId") val recipientId: Int? = null,
    @SerializedName("fields") val fields: List<FormField>? = null
) : Parcelable

/** One input of the form, with its prefilled value. */
@Parcelize
data class FormField(
    @SerializedName("key") val key: String? = null,
    @SerializedName("label") val label: String? = null,
    @SerializedName("value") val value: String? = null
) : Parcelable
