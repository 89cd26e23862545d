package co.valmera.app.data.model.tests.stats

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** One student's marks in a test (or a section of it); null marks: none entered, absent. */
@Parcelize
class StudentMarks(
    @SerializedName("studentId") val studentId: Int = 0,
    @SerializedName("studentName") val studentName: String? = null,
    @SerializedName("marks") var marks: Double? = null,
    @SerializedName("rank") val rank: Int = 0,
) : Parcelable
