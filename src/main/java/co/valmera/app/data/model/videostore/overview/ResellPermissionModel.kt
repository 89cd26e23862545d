package co.valmera.app.data.model.videostore.overview

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** One permission a course owner grants to resellers: its key, label and status (1 granted, 0 not). */
@Parcelize
class ResellPermissionModel(
    @SerializedName("key") var key: String = "",
    @SerializedName("label") var label: String? = null,
    @SerializedName("status") var status: Int = 0,
) : Parcelable
