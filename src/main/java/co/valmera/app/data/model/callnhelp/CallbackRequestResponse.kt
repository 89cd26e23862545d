/*
 * Wraps the data object of a callback request reply, read from the JSON key data, on top of
 * BaseResponseModel. Keep stops code shrinking from removing the class.
 */
package co.valmera.app.data.model.callnhelp

import android.os.Parcelable
import androidx.annotation.Keep
import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
@Keep
data class CallbackRequestResponse(
    @SerializedName("data")
    val data: CallbackRequestData?
) : BaseResponseModel(), Parcelable
