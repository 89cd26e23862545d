package co.valmera.app.data.model.studentprofile

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** One tab of a profile: its name (an AppConstants.ProfileTabType value). */
@Parcelize
class Tab(@SerializedName("tabName") var tabName: String? = null) : Parcelable
