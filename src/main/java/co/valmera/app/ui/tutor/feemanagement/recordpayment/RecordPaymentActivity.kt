/*
 * Takes one fee transaction from the intent, shows its instalment label and posts the entered
 * payment mode and remarks to FeeApi.recordPayment. A blank mode is refused before any request is
 * made. On success the activity sets RESULT_OK and closes; on failure it stays open with the
 * error.
 */
package co.valmera.app.ui.tutor.feemanagement.recordpayment

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.network.api.FeeApi
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** Records a payment received for an instalment (param_fee_transaction): its mode and notes; ends with RESULT_OK. */
class RecordPaymentActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_payment)
        title = getString(R.string.record_payment)
        // Without the transaction extra the activity closes at once.
        val transaction = intent.getParcelableExtra<FeeTransaction>("param_fee_transaction") ?: return finish()
        findViewById<TextView>(R.id.tv_record_payment_instalment).text =
            getString(R.string.installment_name_number, transaction.transactionName, transaction.instalmentNumber)
        val mode = findViewById<EditText>(R.id.et_payment_mode)
        val remarks = findViewById<EditText>(R.id.et_payment_remarks)
        findViewById<TextView>(R.id.btn_record_payment).setOnClickListener {
            // Whitespace-only text counts as blank; remarks may be left empty.
            if (mode.text.isBlank()) {
                showError(getString(R.string.payment_mode_required))
                return@setOnClickListener
            }
            val body = JsonObject().apply {
                addProperty("paymentMode", mode.text.toString().trim())
                addProperty("remarks", remarks.text.toString().trim())
            }
            // Loading is hidden in both outcomes, so a failed request leaves the form usable for
            // another try.
            showLoading()
            disposables.add(activityComponent.dataManager().api(FeeApi::class.java).recordPayment(transaction.id, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ hideLoading(); setResult(RESULT_OK); finish() }, { hideLoading(); showError(it.localizedMessage) }))
        }
    }

    override fun onDestroy() {
        // Clearing drops a pending response so it never calls finish on a destroyed activity.
        disposables.clear()
        super.onDestroy()
    }
}
