package co.valmera.app.data.model.videostore.course

import com.google.gson.annotations.SerializedName

/** A course as the store lists show it. The flags are AppConstants.ChatOption values. */
class CourseBaseModel {

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String? = null

    // --- coupons ---
    @SerializedName("price")
    var price: Float? = null

    @SerializedName("isPurchased")
    var isPurchased: Int? = null

    @SerializedName("isOwn")
    var isOwn: Int? = null

    @SerializedName("isReselling")
    var isReselling: Int? = null
}
