package co.valmera.app.data.model.studentprofile.info

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * One row of a profile section: type is an AppConstants.FieldType value or "FILE"; isValueEditable and
 * isMandatory are YesNo values. uploadFile marks a value that is a picked local file still to upload.
 */
@Parcelize
class InfoItemModel(
    @SerializedName("key") var key: String? = null,
    @SerializedName("subSectionName") var subSectionName: String? = null,
    @SerializedName("type") var type: String? = null,
    @SerializedName("value") var value: String? = null,
    @SerializedName("isValueEditable") var isValueEditable: Int = 0,
    @SerializedName("isMandatory") var isMandatory: Int = 0,
    @SerializedName("paymentMethodKey") var paymentMethodKey: String? = null,
    var uploadFile: Boolean = false,
) : Parcelable
