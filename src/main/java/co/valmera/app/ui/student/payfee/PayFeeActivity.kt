/*
 * Lists the fee instalments passed in and their total with tax, then starts
 * CommonOnlinePayActivity for that total. When that screen returns RESULT_OK with data, the
 * instalment ids and the returned payment id are posted to FeeApi.pay. Success finishes with
 * RESULT_OK; failure keeps the screen open with the error. total is computed in onCreate and again
 * on each tap of the pay button.
 */
package co.valmera.app.ui.student.payfee

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import app.ui.date.DateUtils2
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.network.api.FeeApi
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.mark.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * Pays fee instalments (PARAM_TRANSACTIONS): shows them and their total with tax, and pays it on the
 * payment screen; a completed payment is recorded and the screen ends with RESULT_OK.
 */
class PayFeeActivity : BaseActivity() {

    /**
     * Set in onCreate before total is read. Without the extra the list is empty and the total is
     * 0.
     */
    private lateinit var transactions: ArrayList<FeeTransaction>

    /**
     * Summed afresh on every read from each transaction's discounted amount, tax type and tax
     * value.
     */
    private val total get() = transactions.sumOf { DateUtils2.getAmountWithTax(it.discountedAmount, it.taxType, it.taxValue) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_fee)
        title = getString(R.string.pay_fees)
        transactions = intent.getParcelableArrayListExtra("PARAM_TRANSACTIONS") ?: ArrayList()
        findViewById<TextView>(R.id.tv_pay_fee_details).text = transactions.joinToString("\n") {
            getString(R.string.installment_name_number, it.transactionName, it.instalmentNumber)
        }
        // Locale.ENGLISH fixes the decimal point, so 1234.5 shows as the rupee_symbol string
        // followed by 1234.50.
        findViewById<TextView>(R.id.tv_pay_fee_total).text =
            String.format(Locale.ENGLISH, "%s%.2f", getString(R.string.rupee_symbol), total)
        findViewById<TextView>(R.id.btn_pay_fee).setOnClickListener {
            // PARAM_ID joins the ids with commas, so 12 and 15 give "12,15". PARAM_AMOUNT is in
            // hundredths and rounded, so 1234.567 becomes 123457.
            val intent = Intent(this, CommonOnlinePayActivity::class.java)
                .putExtra("PARAM_ID", transactions.joinToString(",") { it.id.toString() })
                .putExtra("PARAM_ID_LABEL", getString(R.string.instalments))
                .putExtra("PARAM_COURSE_NAME", getString(R.string.pay_fees))
                .putExtra("PARAM_AMOUNT", Math.round(total * 100))
            @Suppress("DEPRECATION")
            startActivityForResult(intent, PAY_REQUEST)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed payment, or one returned without data, records nothing.
        if (requestCode != PAY_REQUEST || resultCode != RESULT_OK || data == null) return
        val body = JsonObject().apply {
            add("transactionIds", JsonArray().apply { transactions.forEach { add(it.id) } })
            // If the extra is missing, Gson writes the property as JSON null.
            addProperty("paymentId", data.getStringExtra("PARAM_RAZORPAY_ID"))
            addProperty("paymentMode", "Online")
        }
        showLoading()
        activityComponent.dataManager().api(FeeApi::class.java).pay(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ hideLoading(); setResult(RESULT_OK); finish() }, { hideLoading(); showError(it.localizedMessage) })
    }

    companion object {
        const val PAY_REQUEST = 1
    }
}
