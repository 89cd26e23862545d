/*
 * Lets a user buy either SMS credits or live-stream time, chosen by the boolean "live" intent
 * extra read once in onCreate. After injection the presenter is attached, permission is checked
 * and the matching details are fetched. The presenter then calls showSmsDetails or
 * showLiveStreamData, which store the data, label the quick-add buttons and reset the count.
 * Quick-add taps grow the count held as text in tv_sms_units, and each change reruns
 * updateSmsTotals or updateLiveTotals. Pay opens CommonOnlinePayActivity under request code 6009,
 * and a successful result with a payment id goes to the presenter, whose success callback returns
 * RESULT_OK and finishes.
 */
package co.valmera.app.ui.tutor.smsrecharge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.core.content.ContextCompat

import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.ui.base.ActivityComponent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import app.shared.core.ui.common.utils.ViewUtils
import co.valmera.mark.R

import kotlinx.android.synthetic.main.activity_sms_recharge.*

import java.util.Locale

import javax.inject.Inject

class SmsRechargeActivity : BaseActivity(), SmsRechargeView {

    @Inject
    lateinit var presenter: SmsRechargePresenter<SmsRechargeView>
    /**
     * Stored by showSmsDetails; the SMS-mode listeners and updateSmsTotals dereference it with !!,
     * so they rely on it being set before they run.
     */
    private var smsDetails: SmsDetailsModel.SmsDetailsData? = null
    /**
     * Stored by showLiveStreamData; the live-mode listeners and updateLiveTotals use minimumLive
     * and perLiveCost with !!, so this must be loaded first.
     */
    private var liveStreamData: LiveStreamResponseModel? = null
    /**
     * Copied from the "live" extra in onCreate before the toolbar and listeners are set up; it
     * picks every SMS-versus-live branch, including which presenter call follows payment.
     */
    private var liveMode = false

    /**
     * The count lives only as the text of tv_sms_units; empty or cleared text reads as zero,
     * otherwise the text is parsed as a Long.
     */
    val smsUnits: Long
        get() = if (TextUtils.isEmpty(tv_sms_units.text)) 0 else tv_sms_units.text.toString().toLong()

    val isLive: Boolean get() = liveMode

    /**
     * An empty result intent with RESULT_OK tells the launching screen the recharge completed
     * before this one closes.
     */
    override fun onLiveRechargeSuccess() {
        showToast(getString(R.string.live_stream_recharge_success))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onSmsRechargeSuccess() {
        showToast(getString(R.string.sms_recharge_success))
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun getBaseViewModel(): Any? =
        null

    /**
     * Formats with two decimals and parses back, so 12.3456 becomes 12.35; Locale.US keeps the
     * separator a dot so toFloat can read it.
     */
    fun roundTo2Decimals(twoDecimals: Float): Float {
        return String.format(Locale.US, "%.2f", twoDecimals).toFloat()
    }

    /**
     * The amount, the unit count as a string and a label go to the payment screen; 6009 is the
     * request code onActivityResult matches on.
     */
    fun startPayment(amount: Long, athms: Long, livePaymentId: String) {
        Log.d("amount", amount.toString())
        startActivityForResult(
            Intent(this, CommonOnlinePayActivity::class.java).putExtra("PARAM_AMOUNT", amount)
                .putExtra("PARAM_ID", athms.toString()).putExtra("PARAM_ID_LABEL", livePaymentId),
            6009
        )
    }

    /**
     * Injection must come before onAttach, since presenter is a lateinit field filled by the
     * component.
     */
    fun injectDependencies() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    fun setupToolbar(live: Boolean) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (live) supportActionBar!!.title =
            getString(R.string.recharge_live) else supportActionBar!!.title =
            getString(R.string.sms_recharge_header)
    }

    /**
     * The listeners read liveMode when tapped, so one set of buttons serves both modes.
     */
    fun setupClickListeners() {
        setupToolbar(liveMode)
        // Quick-add buttons add a multiple of the minimum to the current count rather than
        // replacing it, so two taps with a minimum of 50 give 100.
        tv_min_sms.setOnClickListener {
            if (isLive) {
                tv_sms_units.text =
                    (smsUnits + liveStreamData?.data?.minimumLive!!).toString()
                updateLiveTotals()
            } else {
                tv_sms_units.text =
                    (smsUnits + smsDetails!!.minimumSMS).toString()
                updateSmsTotals()
            }
        }
        tv_min_sms_2x.setOnClickListener {
            if (isLive) {
                tv_sms_units.text =
                    (smsUnits + liveStreamData?.data?.minimumLive!! * 2).toString()
                updateLiveTotals()
            } else {
                tv_sms_units.text =
                    (smsUnits + smsDetails!!.minimumSMS * 2).toString()
                updateSmsTotals()
            }
        }
        // In live mode this adds four times minimumLive, matching the label showLiveStreamData
        // gives it; in SMS mode it adds five times minimumSMS.
        tv_min_sms_5x.setOnClickListener {
            if (isLive) {
                tv_sms_units.text =
                    (smsUnits + liveStreamData?.data?.minimumLive!! * 4).toString()
                updateLiveTotals()
            } else {
                tv_sms_units.text =
                    (smsUnits + smsDetails!!.minimumSMS * 5).toString()
                updateSmsTotals()
            }
        }
        // Clearing empties the field so smsUnits reads 0, and the totals rerun to zero the amounts
        // and grey out tv_clear.
        tv_clear.setOnClickListener {
            tv_sms_units.text = null
            if (isLive) updateLiveTotals() else updateSmsTotals()
        }
        btn_pay.setOnClickListener {
            // A zero count never reaches payment.
            if (smsUnits == 0L) showMessage(R.string.select_non_zero_value) else {
                if (isLive) {
                    // The minimum purchase is negativeCredits (0 when absent) plus minimumLive;
                    // with 3 and 2, a count of 4 is refused and 5 proceeds.
                    val minCredits =
                        (liveStreamData?.data?.negativeCredits?.toLong()
                            ?: 0) + liveStreamData?.data?.minimumLive!!
                    Log.d("mincredits", minCredits.toString())
                    if (smsUnits < minCredits) showError(
                        getString(
                            R.string.minimun_recharge_should_be_of,
                            minCredits
                        )
                    ) else {
                        // The live amount is sent scaled by 100: 10 units at a cost of 50 give
                        // 500.0, an 18 percent tax adds 90.0, and 59000 is passed.
                        val amount =
                            roundTo2Decimals(smsUnits.toFloat() * liveStreamData?.data?.perLiveCost!!)
                        startPayment(
                            (((amount + (liveStreamData?.data?.tax?.let {
                                roundTo2Decimals(it * amount / 100)
                            } ?: 0f)) * 100).toLong()),
                            smsUnits,
                            "Live Recharge"
                        )
                    }
                } else {
                    // The SMS amount passed is units times perSmsCost plus rounded tax, truncated
                    // to Long, without the division by 100 that updateSmsTotals applies to the
                    // figures it displays.
                    val amount =
                        smsUnits * smsDetails!!.perSmsCost
                    startPayment(
                        ((amount + roundTo2Decimals(
                            (smsDetails?.tax!! * amount / 100).toFloat()
                        )).toLong()),
                        smsUnits,
                        "SMS Recharge"
                    )
                }
            }
        }
    }

    /**
     * Called by the presenter with fetched details; it resets the count and every total to zero
     * before updateSmsTotals recomputes them.
     */
    override fun showSmsDetails(details: SmsDetailsModel.SmsDetailsData?) {
        smsDetails = details
        tv_sms_left_text.text = getString(R.string.sms_left)
        tv_sms_left.text = details!!.smsLeft.toString()
        tv_min_sms.text = String.format(
            "+ %d",
            details.minimumSMS
        )
        tv_min_sms_2x.text = String.format(
            "+ %d",
            2 * details.minimumSMS
        )
        tv_min_sms_5x.text = String.format(
            "+ %d",
            5 * details.minimumSMS
        )
        tv_note.text = details.text
        tv_total_sms.text = "0"
        tv_price.text = "0"
        tv_subtotal_sms.text = "0"
        tv_gst_sms.text = "0"
        tv_sms_units.text = null
        btn_pay.text = getString(R.string.recharge)
        totalText.text = getString(R.string.total_sms)
        // The GST row is shown only for a positive tax rate; otherwise it is removed from the
        // layout.
        if (details.tax!! > 0f) {
            llGst.visibility = View.VISIBLE
            gstText.text = getString(R.string.gst_percent, details.tax)
        } else llGst.visibility = View.GONE
        updateSmsTotals()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only a successful 6009 result is handled. The payment id must be present, the amount
            // comes back from the result extras with 0 as default, and the unit count is read
            // again from the field.
            6009 -> if (resultCode == Activity.RESULT_OK) {
                val razorPayId = data?.getStringExtra("PARAM_RAZORPAY_ID")
                if (razorPayId != null) {
                    if (liveMode)
                        presenter.rechargeLiveStream(
                            razorPayId,
                            data!!.getLongExtra("PARAM_AMOUNT", 0),
                            smsUnits
                        )
                    else
                        presenter.rechargeSms(
                            razorPayId,
                            data!!.getLongExtra("PARAM_AMOUNT", 0),
                            smsUnits
                        )
                } else showMessage(R.string.error_occured)
            }
        }
    }

    /**
     * Order matters: the layout is set before any synthetic view is touched, liveMode before the
     * toolbar and listeners, and injection before any presenter call. Without permission the
     * screen shows a toast and closes without fetching.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_recharge)
        liveMode = intent.getBooleanExtra("live", false)
        injectDependencies()
        setupClickListeners()
        if (presenter.hasPermission()) {
            if (liveMode) presenter.fetchLiveStreamDetails() else presenter.fetchSmsDetails()
        } else {
            showToast(getString(R.string.no_permission))
            finish()
        }
    }

    override fun onDestroy() {
        // Pairs with the onAttach call in injectDependencies.
        presenter.onDetach()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow arrives as android.R.id.home and is handled as a back press.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The subtotal is units times perLiveCost rounded to two decimals, tax is that percentage of
     * it (0 when tax is absent), and the total is their sum. tv_clear is greyed out when the count
     * is zero.
     */
    fun updateLiveTotals() {
        tv_total_sms.text = "$smsUnits"
        val amount = roundTo2Decimals(smsUnits.toFloat() * liveStreamData?.data?.perLiveCost!!)
        val tax = liveStreamData?.data?.tax?.let { roundTo2Decimals(it * amount / 100) } ?: 0f
        tv_subtotal_sms.text = "${getString(R.string.rupee_symbol)} $amount"
        tv_gst_sms.text = "${getString(R.string.rupee_symbol)} $tax"
        tv_price.text = "${getString(R.string.rupee_symbol)} ${amount + tax}"
        btn_pay.text =
            getString(
                R.string.recharge_for,
                roundTo2Decimals(amount + tax)
            )
        if (smsUnits == 0L) tv_clear.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.colorSecondaryText
            )
        ) else tv_clear.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /**
     * The subtotal divides units times perSmsCost by 100 before tax, so 500 units at 20 give 100,
     * and an 18 percent rate adds 18.0; tax is dereferenced with !!, so it must be non-null.
     */
    fun updateSmsTotals() {
        tv_total_sms.text = "$smsUnits"
        val amount = smsUnits * smsDetails!!.perSmsCost / 100
        val tax =
            roundTo2Decimals((smsDetails?.tax!! * amount / 100).toFloat())
        tv_subtotal_sms.text = "${getString(R.string.rupee_symbol)} $amount"
        tv_gst_sms.text = "${getString(R.string.rupee_symbol)} $tax"
        tv_price.text = "${getString(R.string.rupee_symbol)} ${amount + tax}"
        btn_pay.text =
            getString(
                R.string.recharge_for,
                amount + tax
            )
        if (smsUnits == 0L) tv_clear.setTextColor(
            ContextCompat.getColor(
                this,
                R.color.colorSecondaryText
            )
        ) else tv_clear.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /**
     * Live counterpart of showSmsDetails: it labels the buttons with one, two and four times
     * minimumLive and resets the count and totals.
     */
    override fun showLiveStreamData(liveStreamData: LiveStreamResponseModel) {
        this.liveStreamData = liveStreamData
        tv_sms_left_text.text = getString(R.string.duration_left)
        tv_sms_left.text = liveStreamData.data?.durationLeft
        tv_min_sms.text = String.format(
            "+ %d",
            liveStreamData.data?.minimumLive
        )
        tv_min_sms_2x.text = String.format(
            "+ %d",
            2 * liveStreamData.data?.minimumLive!!
        )
        tv_min_sms_5x.text = String.format(
            "+ %d",
            4 * liveStreamData.data?.minimumLive!!
        )
        tv_note.text = liveStreamData.data?.text
        tv_total_sms.text = "0"
        tv_price.text = "0"
        tv_subtotal_sms.text = "0"
        tv_gst_sms.text = "0"
        tv_sms_units.text = null
        btn_pay.text = getString(R.string.recharge)
        totalText.text = getString(R.string.total_duration_in_hrs)
        // When tax is null the GST row keeps whatever visibility it already has.
        liveStreamData.data?.tax?.let {
            llGst.visibility = ViewUtils.visibilityInvisible(it > 0f)
            if (it > 0f)
                gstText.text = getString(R.string.gst_percent, it)
        }
        updateLiveTotals()
    }

    companion object
}
