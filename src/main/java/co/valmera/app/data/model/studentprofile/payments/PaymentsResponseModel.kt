package co.valmera.app.data.model.studentprofile.payments

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import com.google.gson.annotations.SerializedName

/** A user's fee records, each with its instalments. */
class PaymentsResponseModel : BaseResponseModel() {
    @SerializedName("data")
    var data: Data? = null

    class Data {
        @SerializedName("feeRecords")
        var feeRecords: ArrayList<ResponseData> = ArrayList()

        /** One fee record: its id (the instalments' userFeeId), title and instalments. */
        class ResponseData {
            @SerializedName("id")
            var id: Int = 0

            @SerializedName("title")
            var title: String? = null

            @SerializedName("instalments")
            var instalments: ArrayList<FeeTransaction> = ArrayList()
        }
    }
}
