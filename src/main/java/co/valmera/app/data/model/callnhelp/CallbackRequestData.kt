/*
 * Carries the message icon, heading and subheading texts of a callback request reply. Parcelize
 * generates its Parcelable code, so it can be passed between Android components.
 */
package co.valmera.app.data.model.callnhelp

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class CallbackRequestData(
    @SerializedName("messageIcon")
    val messageIcon: String?,

    @SerializedName("headingText")
    val headingText: String?,

    @SerializedName("subHeadingText")
    val subHeadingText: String?
) : Parcelable
