/*
 * Wraps the created LiveSession from the JSON "data" key alongside the fields inherited from
 * BaseResponseModel.
 */
package co.valmera.app.data.model.liveClasses

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

class CreateLiveSessionResponseModel : BaseResponseModel() {
    @SerializedName("data")
    var data: LiveSession? = null

    /**
     * Prints only data, not the inherited base fields.
     */
    override fun toString(): String =
        "CreateLiveSessionResponseModel(data=$data)"
}
