package co.valmera.app.data.model.payments.transactions

import android.os.Parcelable
import co.valmera.app.data.model.base.StudentBaseModel
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * One instalment of a fee record (userFeeId). isPaid, isActive, ezEMIActive and taxType are YesNo values;
 * taxValue is a percentage; dates use the date_format_Z_gmt pattern.
 */
@Parcelize
class FeeTransaction(
    @SerializedName("id") var id: Int = 0,
    @SerializedName("userFeeId") var userFeeId: Int = 0,
    @SerializedName("instalmentNumber") var instalmentNumber: Int = 0,
    @SerializedName("transactionName") var transactionName: String? = null,
    @SerializedName("student") var student: StudentBaseModel = StudentBaseModel(),
    @SerializedName("discountedAmount") var discountedAmount: Double? = null,
    @SerializedName("taxType") var taxType: Int? = null,
    @SerializedName("taxValue") var taxValue: Double? = null,
    @SerializedName("dueDate") var dueDate: String? = null,
    @SerializedName("isPaid") var isPaid: Int = 0,
    @SerializedName("isActive") var isActive: Int = 0,
    @SerializedName("ezEMIActive") var ezEMIActive: Int = 0,
    @SerializedName("paymentMode") var paymentMode: String? = null,
    @SerializedName("receiptDate") var receiptDate: String? = null,
    @SerializedName("receiptUrl") var receiptUrl: String? = null,
    @SerializedName("remarks") var remarks: String? = null,
) : Parcelable
