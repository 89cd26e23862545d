package co.valmera.app.data.model.common.deeplink

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A screen of the app and up to three parameters for it, as the server and notifications send them. */
@Parcelize
class DeeplinkModel(
    @SerializedName("screen") var screen: String? = null,
    @SerializedName("paramOne") var paramOne: String? = null,
    @SerializedName("paramTwo") var paramTwo: String? = null,
    @SerializedName("paramThree") var paramThree: String? = null,
) : Parcelable
