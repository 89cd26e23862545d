package co.valmera.app.data.model.base

import com.google.gson.annotations.SerializedName

/** The logged-in user. type is an AppConstants.UserRoleType value (1 student, 2 parent, 3 tutor). */
class UserBaseModel {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("name")
    var name: String? = null

    @SerializedName("email")
    var email: String? = null

    @SerializedName("mobile")
    var mobile: String = ""

    @SerializedName("type")
    var type: Int = 0

    @SerializedName("imageUrl")
    var imageUrl: String? = null
}
