package co.valmera.app.data.model.chatV2.filters

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** The recipient filters: user types, batches, courses and app-download states, each a list of options. */
class FiltersData : BaseResponseModel() {
    @SerializedName("data")
    var data: Filters = Filters()

    class Filters {
        @SerializedName("userType")
        var userType: UserTypes = UserTypes()

        @SerializedName("batchData")
        var batchData: Batches = Batches()

        @SerializedName("courseData")
        var courseData: Courses = Courses()

        @SerializedName("appDownloads")
        var appDownloads: AppDownloads? = null
    }

    class UserTypes {
        @SerializedName("userTypeList")
        var userTypeList: ArrayList<UserType> = ArrayList()
    }

    class Batches {
        @SerializedName("batchesList")
        var batchesList: ArrayList<UserType> = ArrayList()
    }

    class Courses {
        @SerializedName("coursesList")
        var coursesList: ArrayList<UserType> = ArrayList()
    }
}

/** One filter option: its id (sent back when picked) and name. */
class UserType {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String? = null
}

/** The app-download filter: its options. */
class AppDownloads {
    @SerializedName("appDownloadsList")
    var appDownloadsList: ArrayList<UserType> = ArrayList()
}
