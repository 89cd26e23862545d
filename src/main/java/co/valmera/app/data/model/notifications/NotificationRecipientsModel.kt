/*
 * Gson model for a recipients response, nesting the lists under "data" and then "responseData".
 * Each list holds RecipientModel entries grouped by where they come from. Any level is null when
 * its key is missing from the JSON, so callers must null-check every step.
 */
package co.valmera.app.data.model.notifications

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class NotificationRecipientsModel : BaseResponseModel() {

    @SerializedName("data")
    @Expose
    var data: NotificationData? = null


    inner class NotificationData {

        @SerializedName("responseData")
        @Expose
        var responseData: NotificationDataArray? = null


        /**
         * The three lists use the same element type, so one adapter or picker can show any of
         * them. Each list is separately null when the server leaves out its key.
         */
        inner class NotificationDataArray {

            @SerializedName("batchData")
            @Expose
            var batchData: ArrayList<RecipientModel>? = null

            @SerializedName("courseData")
            @Expose
            var courseData: ArrayList<RecipientModel>? = null

            @SerializedName("appDownloads")
            @Expose
            var appDownloads: ArrayList<RecipientModel>? = null

        }

    }


}
