/*
 * Maps the response to ending a live class. Its "data" object carries the connection count and
 * total duration as strings, plus optional sharing and first-activity dialog payloads. Setters are
 * private, so outside code can only read these values.
 */
package co.valmera.app.data.model.liveClasses

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.util.customDialog.CustomDialogModel
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EndLiveClassResponseModel : BaseResponseModel() {
    @SerializedName("data")
    var data: EndLiveClassResponse? = null

    class EndLiveClassResponse {

        @SerializedName("totalConnection")
        @Expose
        var totalConnection: String? = null
            /**
             * Gson writes the backing field by reflection, so the private setter does not stop
             * parsing.
             */
            private set

        @SerializedName("totalDuration")
        @Expose
        var totalDuration: String? = null
            private set

        /**
         * The JSON key shareabilityData fills the property named shareabilityDialog.
         */
        @SerializedName("shareabilityData")
        @Expose
        var shareabilityDialog: AppSharingData? = null
            private set

        @SerializedName("showFirstActivityCard")
        @Expose
        var showFirstActivityCard: CustomDialogModel? = null
            private set
    }
}
