package co.valmera.app.data.model.tests

import android.os.Parcelable
import co.valmera.app.data.model.tests.stats.StudentMarks
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A section (part) of an offline test, with its maximum and each student's marks in it. */
@Parcelize
class TestSections(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("maxMarks") val maxMarks: Double? = null,
    @SerializedName("marks") val marks: ArrayList<StudentMarks> = ArrayList(),
) : Parcelable
