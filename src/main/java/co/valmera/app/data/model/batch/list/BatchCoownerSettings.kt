package co.valmera.app.data.model.batch.list

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** What a batch's co-owner may manage; each permission is an AppConstants.ChatOption / YesNo value. */
@Parcelize
class BatchCoownerSettings(
    @SerializedName("studyMaterialPermission") val studyMaterialPermission: Int = 0,
    @SerializedName("resourceManagementPermission") val resourceManagementPermission: Int = 0,
    @SerializedName("testPermission") val testPermission: Int = 0,
) : Parcelable
