/*
 * Wraps a LiveSessionResponse under the "data" key alongside BaseResponseModel's fields.
 */
package co.valmera.app.data.model.liveClasses

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

class GetLiveSessionDetailsResponse : BaseResponseModel() {

    @SerializedName("data")
    var data: LiveSessionResponse? = null
}
