package co.valmera.app.data.model.videostore.overview.faculty

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** What a course faculty member may do: a header line, the allowed items and the disallowed ones. */
@Parcelize
class FacultyPermissionModel(
    @SerializedName("line1") var line1: String? = null,
    @SerializedName("doList") var doList: ArrayList<String>? = null,
    @SerializedName("dontList") var dontList: ArrayList<String>? = null
) : Parcelable

/** One line of the permission list, allowed or not. */
class FacultyPermissionTextModel(val text: String, val isAllowed: Boolean)
