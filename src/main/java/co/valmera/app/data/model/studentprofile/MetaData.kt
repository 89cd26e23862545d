package co.valmera.app.data.model.studentprofile

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * The user a profile screen shows: ids, contact details, picture, role (AppConstants.UserRoleType value)
 * and, for students, whether they are active. (Not the course overview's GetOverviewModel.MetaData.)
 */
@Parcelize
class MetaData(
    @SerializedName("userId") var userId: Int = 0,
    @SerializedName("studentId") var studentId: Int? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("imageUrl") var imageUrl: String? = null,
    @SerializedName("mobile") var mobile: String? = null,
    @SerializedName("email") var email: String? = null,
    @SerializedName("type") var type: Int = 0,
    @SerializedName("isActive") var isActive: Int? = null,
) : Parcelable
