package co.valmera.app.data.model.studentprofile.info

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** One section of a profile's Info tab and its rows. isEditable is a YesNo value. */
@Parcelize
class InfoAdapterModel(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("sectionName") var sectionName: String? = null,
    @SerializedName("sectionNameToShow") var sectionNameToShow: String? = null,
    @SerializedName("description") var description: String? = null,
    @SerializedName("isEditable") var isEditable: Int = 0,
    @SerializedName("subSections") var subSections: ArrayList<InfoItemModel>? = null,
) : Parcelable
