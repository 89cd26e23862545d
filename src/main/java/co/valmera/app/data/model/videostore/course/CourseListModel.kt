package co.valmera.app.data.model.videostore.course

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** One page of a course list, with the total count and the header of the filtered category. */
class CourseListModel : BaseResponseModel() {

    @SerializedName("data")
    var courseList: CourseList = CourseList()

    class CourseList {
        @SerializedName("courses")
        var courses: ArrayList<CourseBaseModel>? = null

        @SerializedName("totalCount")
        var totalCount: Int = 0

        @SerializedName("categoryIdHeader")
        var categoryIdHeader: String? = null
    }
}
