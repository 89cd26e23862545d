/*
 * Models a category list reply in which the data key holds a heading, a subheading and a list of
 * Category entries.
 */
package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CategoryResponseModel : BaseResponseModel() {
    @Expose
    @SerializedName("data")
    var categoryResponse: CategoryResponse? = null

    inner class CategoryResponse {
        @Expose
        @SerializedName("heading")
        var heading: String? = null

        @Expose
        @SerializedName("subHeading")
        var subHeading: String? = null

        /**
         * Starts as an empty list rather than null, so code that reads it before any categories
         * are set finds no items.
         */
        @Expose
        @SerializedName("categories")
        var categories: ArrayList<Category> = ArrayList(0)
    }
}
