package co.valmera.app.data.model.contact

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A person picked from the phone's contacts or typed in: a name and a mobile number. */
@Parcelize
class ContactModel(
    @SerializedName("name") var name: String = "",
    @SerializedName("mobile") var mobile: String = "",
) : Parcelable
