/*
 * Models the reply to posting a category: Gson reads the data key into an inner object whose only
 * field is a deeplink.
 */
package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CategoryPostResponseModel : BaseResponseModel() {
    @Expose
    @SerializedName("data")
    var categoryResponse: CategoryPostResponse? = null

    /**
     * Declared inner, so each instance is tied to an enclosing CategoryPostResponseModel.
     */
    inner class CategoryPostResponse {
        @Expose
        @SerializedName("deeplink")
        var deeplink: DeeplinkModel? = null
    }
}
