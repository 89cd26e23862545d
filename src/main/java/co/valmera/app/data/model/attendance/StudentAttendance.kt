package co.valmera.app.data.model.attendance

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A student's attendance at one class of a batch, with the student's rating and feedback of it (0: not rated). */
@Parcelize
class StudentAttendance(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("date") var date: String? = null,
    @SerializedName("topicName") var topicName: String? = null,
    @SerializedName("isPresent") var isPresent: Int = 0,
    @SerializedName("rating") var rating: Int = 0,
    @SerializedName("feedback") var feedback: String? = null,
) : Parcelable
