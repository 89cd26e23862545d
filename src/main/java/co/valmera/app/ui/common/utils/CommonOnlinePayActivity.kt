package co.valmera.app.ui.common.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import stub.payments.PaymentGateway
import java.util.Locale

/**
 * The app's payment screen: shows what is paid for (PARAM_ID_LABEL: PARAM_ID, the course, coupon and
 * state) and the amount (PARAM_AMOUNT, in hundredths of the currency unit), and pays through the payment
 * gateway. A completed payment ends the screen with RESULT_OK and PARAM_ID, PARAM_RAZORPAY_ID (the
 * gateway's payment id) and PARAM_AMOUNT; otherwise the screen says why and stays.
 */
class CommonOnlinePayActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_online_pay)
        val amount = intent.getLongExtra("PARAM_AMOUNT", 0L)
        val id = intent.getStringExtra("PARAM_ID")
        title = intent.getStringExtra("PARAM_COURSE_NAME") ?: getString(R.string.payment_title)
        findViewById<TextView>(R.id.tv_pay_details).text = listOfNotNull(
            "${intent.getStringExtra("PARAM_ID_LABEL")}: $id",
            intent.getStringExtra("PARAM_COUPON_CODE")?.takeIf { intent.getIntExtra("PARAM_IS_COUPON_APPLIED", 0) == 1 }
                ?.let { getString(R.string.payment_coupon, it) },
            intent.getStringExtra("PARAM_STATE")?.let { getString(R.string.payment_state, it) },
        ).joinToString("\n")
        val pay = findViewById<Button>(R.id.btn_pay)
        pay.text = getString(R.string.pay_amount, String.format(Locale.US, "%.2f", amount / 100.0))
        val status = findViewById<TextView>(R.id.tv_pay_status)
        pay.setOnClickListener {
            PaymentGateway.checkout(amount, id, object : PaymentGateway.Callback {
                override fun onPaid(paymentId: String) {
                    setResult(Activity.RESULT_OK, Intent().putExtra("PARAM_ID", id)
                        .putExtra("PARAM_RAZORPAY_ID", paymentId).putExtra("PARAM_AMOUNT", amount))
                    finish()
                }

                override fun onUnpaid(reason: String) {
                    status.text = reason
                }
            })
        }
    }
}
