package co.valmera.app.data.model.liveClasses

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** The organisation's live-class hours and their price. */
class LiveStreamResponseModel : BaseResponseModel() {
    @SerializedName("data")
    var data: FetchLiveStreamData? = null
}
