/*
 * Response wrapper whose "data" object holds a single integer status.
 */
package co.valmera.app.data.model.videostore.overview

import co.valmera.app.data.model.base.BaseResponseModel

import com.google.gson.annotations.SerializedName

class LikeResponseModel : BaseResponseModel(){

    @SerializedName("data")
    var data: Status? = null

    /**
     * Nested rather than inner, so Gson can build it alone; status stays -1 when the key is
     * missing.
     */
    class Status(
        @SerializedName("status")
        var status: Int = -1
    )
}
