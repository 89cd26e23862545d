package co.valmera.app.data.model.tests.stats

import android.os.Parcelable
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.tests.TestSections
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * A test's results for the tutor (GET v1/tests/{id}/stats): who it is for, who appeared, the marks
 * summary, each student's marks and rank, its sections, and a practice test's details.
 */
@Parcelize
class BatchStats(
    /** Whether a practice test may still be edited (YesNo): only while nobody has appeared. */
    @get:JvmName("getIsEditable") @SerializedName("isEditable") val isEditable: Int = 0,
    @get:JvmName("getIsAllSelected") @SerializedName("isAllSelected") val isAllSelected: Int = 0,
    @SerializedName("totalStudents") val totalStudents: Int = 0,
    @SerializedName("appearedStudents") val appearedStudents: Int = 0,
    @SerializedName("selectedStudentsIds") val selectedStudentsIds: ArrayList<Int> = ArrayList(),
    @SerializedName("unselectedStudentsIds") val unselectedStudentsIds: ArrayList<Int> = ArrayList(),
    @SerializedName("maxMarks") val maxMarks: Double? = null,
    @SerializedName("averageMarks") val averageMarks: Double? = null,
    @SerializedName("highestMarks") val highestMarks: Double? = null,
    @SerializedName("students") val students: ArrayList<StudentMarks> = ArrayList(),
    @SerializedName("sections") val sections: ArrayList<TestSections> = ArrayList(),
    @SerializedName("testDetails") val testDetails: TestDetails? = null,
    /** The course the test belongs to (0 for a batch's own test). */
    @SerializedName("courseId") val courseId: Int = 0,
) : Parcelable

/** A practice test's question paper and marking. */
@Parcelize
class TestDetails(
    @SerializedName("marks") val marks: Marks? = null,
    @SerializedName("numberOfQuestions") val numberOfQuestions: Int = 0,
    @SerializedName("batchId") val batchId: Int = 0,
    @SerializedName("testId") val testId: Int = 0,
    @SerializedName("practiceTestUrls") val practiceTestUrls: ArrayList<Attachment>? = null,
) : Parcelable

/** Marks for a right and (taken off for) a wrong answer. */
@Parcelize
class Marks(
    @SerializedName("positive") val positive: Float = 0f,
    @SerializedName("negative") val negative: Float = 0f,
) : Parcelable
