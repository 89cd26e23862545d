package co.valmera.app.data.model.batch.overview

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** One weekly class slot of a batch: its weekday (0 Sunday .. 6 Saturday), times ("HH:mm:ss"), subject and faculty. */
@Parcelize
class Timing(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("batchId") var batchId: Int = 0,
    @SerializedName("day") var day: Int = 0,
    @SerializedName("start") var start: String? = null,
    @SerializedName("end") var end: String? = null,
    @SerializedName("subjectId") var subjectId: Int = -1,
    @SerializedName("subjectName") var subjectName: String? = null,
    @SerializedName("facultyId") var facultyId: Int = -1,
    @SerializedName("facultyName") var facultyName: String? = null,
) : Parcelable
