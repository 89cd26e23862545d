package co.valmera.app.data.model.base

import android.os.Parcelable
import co.valmera.app.data.model.contact.ContactModel
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A student as the batch, attendance and live-class screens list them. */
@Parcelize
class StudentBaseModel(
    @SerializedName("id") var id: Int? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("imageUrl") var imageUrl: String? = null,
    @SerializedName("mobile") var mobile: String? = null,
) : Parcelable {
    /** A picked or typed contact, as a student not yet saved. */
    constructor(contact: ContactModel) : this(name = contact.name, mobile = contact.mobile)
}
