package co.valmera.app.data.model.bundlerecommendation

import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import com.google.gson.annotations.SerializedName

/** The courses recommended to buy together with one, and the buyer's saved billing state. */
class BaseBundleModel {
    @SerializedName("courses")
    var courses: ArrayList<Course>? = null

    @SerializedName("state")
    var state: GetOverviewModel.States? = null

    class Course {
        @SerializedName("id")
        var id: Int? = null

        @SerializedName("name")
        var name: String? = null

        /** The price to pay, in hundredths. */
        @SerializedName("amount")
        var amount: Long = 0
    }
}
