/*
 * Shows a list of fee instalments passed in through the launching intent and, when one is tapped,
 * opens a bottom sheet with that instalment's details and actions. Paid instalments get a
 * paid-details sheet with a receipt download and, for tutors, a link to the full fee record; other
 * instalments get an unpaid sheet whose actions depend on presenter.isTutor(): tutors can open the
 * instalments screen, record a payment or send a reminder, while others can pay directly or
 * through EzCred. A sheet is rebuilt on every tap, and the shared view fields point at whichever
 * sheet was built last, so each bind method must run after its build method. A child screen
 * returning with one of the handled request codes, or a resume after EzCred was chosen, closes
 * this screen with RESULT_OK.
 */
package co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.bottomsheet.BottomSheetDialog

import co.valmera.app.data.model.payments.feerecord.FeeRecord
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel
import co.valmera.app.ui.base.ActivityComponent
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.userprofile.paymentsfragment.MvpPresenter
import co.valmera.app.ui.common.userprofile.paymentsfragment.PaymentsListingView
import co.valmera.app.ui.student.payfee.PayFeeActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.valmera.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity
import co.valmera.app.ui.tutor.feemanagement.recordpayment.RecordPaymentActivity
import app.ui.date.AppConstants.ChatOption
import app.ui.date.DateUtils2
import co.valmera.mark.R

import kotlinx.android.synthetic.main.activity_payments_listing.*

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import javax.inject.Inject

class PaymentsListingActivity : BaseActivity(), PaymentsListingView {

    companion object {

        /**
         * Builds the launch intent; the extra keys here must match the ones onCreate reads.
         * position is handed unchanged to InstalmentsAdapter, and instalments travel as a
         * parcelable list, so FeeTransaction has to be Parcelable.
         */
        fun newIntent(
            context: Context,
            position: Int,
            title: String,
            instalments: ArrayList<FeeTransaction>
        ): Intent {
            val intent = Intent(context, PaymentsListingActivity::class.java)
            intent.putExtra("EXTRA_POSITION", position)
            intent.putExtra("EXTRA_TITLE", title)
            intent.putParcelableArrayListExtra("EXTRA_INSTALMENTS", instalments)
            return intent
        }
    }


    /**
     * Filled by attachPresenter, so it cannot be used before onCreate has called that; the bind
     * methods and click handlers rely on it for the tutor check and for server calls.
     */
    @Inject
    lateinit var presenter: MvpPresenter<PaymentsListingView>

    /**
     * Set by onEzPayClick or setShouldFinish and read in onResume, so the screen closes with
     * RESULT_OK the next time it comes back to the foreground.
     */
    private var shouldFinish = false
    /**
     * Parses due dates in bindTutorDetails; null until onCreate sets the GMT pattern and time
     * zone.
     */
    private var gmtFormat: SimpleDateFormat? = null
    private var paidDetailsSheet: BottomSheetDialog? = null
    private var unpaidDetailsSheet: BottomSheetDialog? = null
    /**
     * These view fields are shared by both sheets: each build method reassigns only the ones its
     * layout contains, so the rest keep pointing at views of an earlier sheet or stay null, and
     * the ?. calls skip the null ones.
     */
    private var nameView: TextView? = null
    private var editView: View? = null
    private var installmentView: TextView? = null
    private var dateView: TextView? = null
    private var amountView: TextView? = null
    private var dueDateView: TextView? = null
    private var notesView: TextView? = null
    private var recordPaymentView: TextView? = null
    private var sendReminderView: TextView? = null
    private var payFeesView: TextView? = null
    private var payWithEzCredLayout: LinearLayout? = null
    private var paymentModeView: TextView? = null
    private var receiptDateView: TextView? = null
    private var downloadReceiptView: TextView? = null
    private var viewRecordView: TextView? = null
    /**
     * Stays empty when the intent carries no instalments, which leaves the list on screen empty.
     */
    private var instalments: ArrayList<FeeTransaction> = arrayListOf()

    /**
     * Lets other code ask for the screen to close on its next resume; see onResume.
     */
    fun setShouldFinish(shouldFinish: Boolean) {
        this.shouldFinish = shouldFinish
    }

    override fun getBaseViewModel(): ActivityComponent? {
        return null
    }

    /**
     * Injection fills presenter, and onAttach hands it this view; this must happen before the
     * adapter's click listener can fire.
     */
    fun attachPresenter() {
        activityComponent.inject(this)
        presenter.onAttach(this)
    }

    /**
     * Creates a fresh unpaid sheet on every tap and points the shared fields at its views, so an
     * earlier sheet is replaced rather than reused.
     */
    private fun buildUnpaidDetailsSheet() {
        unpaidDetailsSheet = BottomSheetDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.layout_bottom_sheet_unpaid_upcoming_details, null)
        nameView = dialogView.findViewById(R.id.tv_name)
        installmentView = dialogView.findViewById(R.id.tv_installment)
        dateView = dialogView.findViewById(R.id.tv_date)
        amountView = dialogView.findViewById(R.id.tv_amount)
        dueDateView = dialogView.findViewById(R.id.tv_due_date)
        notesView = dialogView.findViewById(R.id.tv_notes)
        recordPaymentView = dialogView.findViewById(R.id.tv_record_payment)
        sendReminderView = dialogView.findViewById(R.id.tv_send_reminder)
        payFeesView = dialogView.findViewById(R.id.tv_pay_fees)
        payWithEzCredLayout = dialogView.findViewById(R.id.ll_pay_fees_with_ez_cred)
        editView = dialogView.findViewById(R.id.ll_edit)
        unpaidDetailsSheet?.setContentView(dialogView)
    }

    /**
     * Only this layout supplies paymentModeView, receiptDateView, downloadReceiptView and
     * viewRecordView; dateView, dueDateView and the action views keep whatever they pointed at
     * before.
     */
    private fun buildPaidDetailsSheet() {
        paidDetailsSheet = BottomSheetDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.layout_bottom_sheet_paid_details, null)
        nameView = dialogView.findViewById(R.id.tv_name)
        installmentView = dialogView.findViewById(R.id.tv_installment)
        paymentModeView = dialogView.findViewById(R.id.tv_payment_mode)
        amountView = dialogView.findViewById(R.id.tv_amount)
        receiptDateView = dialogView.findViewById(R.id.tv_receipt_date)
        notesView = dialogView.findViewById(R.id.tv_notes)
        downloadReceiptView = dialogView.findViewById(R.id.tv_download_receipt)
        viewRecordView = dialogView.findViewById(R.id.tv_view_record)
        paidDetailsSheet?.setContentView(dialogView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any of these codes closes this list with RESULT_OK whatever resultCode the child
        // returned. This class opens PayFeeActivity with 776, RecordPaymentActivity with 4521 and
        // PaymentsInstallmentsActivity with 13222.
        if (requestCode == 776 || requestCode == 991 || requestCode == 4521
                || requestCode == 13222) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payments_listing)
        setSupportActionBar(toolbar)
        // The title and the Up arrow appear only when the caller supplied a title extra.
        if(intent.hasExtra("EXTRA_TITLE"))
        {
            supportActionBar?.title = intent.getStringExtra("EXTRA_TITLE")
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // Attach before wiring the adapter so the presenter is ready when the first click arrives.
        attachPresenter()
        if (intent.hasExtra("EXTRA_INSTALMENTS"))
            // The cast turns the nullable result into a non-null list; it would throw if the
            // stored value were null.
            instalments = intent.getParcelableArrayListExtra<FeeTransaction>("EXTRA_INSTALMENTS") as ArrayList<FeeTransaction>
        // Setting the GMT zone makes parsed due dates count as GMT whatever the device's zone is.
        gmtFormat = SimpleDateFormat(getString(R.string.date_format_Z_gmt), Locale.ENGLISH)
        gmtFormat?.let {
            it.timeZone = TimeZone.getTimeZone("GMT")
        }
        // The adapter receives -1 when the caller passed no position.
        val instalmentsAdapter = InstalmentsAdapter(intent.getIntExtra("EXTRA_POSITION", -1))
        instalmentsAdapter.setOnItemClickListener(object : InstalmentsAdapter.ItemClickListener {
            override fun onItemClick(feeTransaction: FeeTransaction) {
                try {
                    feeTransaction.let { feeTransaction: FeeTransaction ->
                        if (feeTransaction.isPaid == ChatOption.YES.value) {
                            buildPaidDetailsSheet()
                            bindPaidDetails(feeTransaction)
                            paidDetailsSheet?.show()
                        } else {
                            if (presenter.isTutor()) {
                                buildUnpaidDetailsSheet()
                                bindTutorDetails(feeTransaction)
                                unpaidDetailsSheet?.show()
                            } else {
                                buildUnpaidDetailsSheet()
                                bindUnpaidDetails(feeTransaction)
                                unpaidDetailsSheet?.show()
                            }
                        }
                    }

                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
        })
        // Items are copied into the adapter's own list before the adapter is attached to the
        // RecyclerView.
        instalmentsAdapter.getItems().addAll(instalments)
        instalmentsAdapter.notifyDataSetChanged()
        rvInstalments.layoutManager = LinearLayoutManager(this)
        rvInstalments.adapter = instalmentsAdapter
    }


    /**
     * The Up arrow behaves like Back; every other item goes to the superclass and its result is
     * returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var flag = true
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            else -> flag = super.onOptionsItemSelected(item)
        }
        return flag
    }

    override fun onResume() {
        super.onResume()
        // Completes the EzCred path: onEzPayClick sets the flag, and the next resume ends this
        // screen with RESULT_OK.
        if (shouldFinish) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * A null or empty receiptUrl only shows an error. With storage permission the URL is wrapped
     * in a bundle under "param_bundle" for DownloadPaymentReceiptService; without it, permission
     * is requested with code 3 and nothing is downloaded in this call.
     */
    private fun downloadReceipt(transaction: FeeTransaction) {
        if (!TextUtils.isEmpty(transaction.receiptUrl)) {
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val intent = Intent(this, DownloadPaymentReceiptService::class.java)
                val bundle = Bundle()
                bundle.putString("param_download_url", transaction.receiptUrl)
                intent.putExtra("param_bundle", bundle)
                startService(intent)
                showToast(R.string.receipt_being_downloaded_check_notification)
            } else {
                val permissionRequests = presenter.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                requestAppPermissions(3, *permissionRequests)
            }
        } else {
            showError(R.string.receipt_not_available_currently)
        }
    }

    /**
     * A payer sees the transaction name and instalment number, a tutor the student's name with the
     * transaction name and number.
     */
    private fun bindPaidDetails(transaction: FeeTransaction) {
        if (!presenter.isTutor()) {
            nameView?.text = transaction.transactionName
            installmentView?.text = String.format(Locale.ENGLISH, getString(R.string.installment_number),
                    transaction.instalmentNumber)
        } else {
            nameView?.text = transaction.student.name
            installmentView?.text = String.format(Locale.ENGLISH, getString(R.string.installment_name_number),
                    transaction.transactionName, transaction.instalmentNumber)
        }
        paymentModeView?.text = String.format(Locale.ENGLISH, getString(R.string.paid_by_paymentmode),
                transaction.paymentMode)
        // The total uses the transaction's own taxValue, unlike bindTutorDetails, which takes it
        // from the presenter.
        val amount = DateUtils2.getAmountWithTax(transaction.discountedAmount, transaction.taxType, transaction.taxValue)
        // For an amount of 1180.5 this prints the rupee symbol followed by 1180.50, with ENGLISH
        // keeping the dot as the decimal separator.
        amountView?.text = String.format(Locale.ENGLISH, "%s%.2f", getString(R.string.rupee_symbol), amount)
        // Reformats the receipt date from the GMT pattern into the day/month/year pattern.
        receiptDateView?.text = DateUtils2.formatDate(transaction.receiptDate, getString(R.string.date_format_Z_gmt),
                getString(R.string.date_format_day_month_year_slash))
        // Notes are shown only when remarks are non-empty, prefixed by the notes label; otherwise
        // the view is removed from the layout.
        if (!TextUtils.isEmpty(transaction.remarks)) {
            notesView?.visibility = View.VISIBLE
            notesView?.text = String.format(Locale.ENGLISH, "%s%s", getString(R.string.notes_with_colon),
                    transaction.remarks)
        } else {
            notesView?.visibility = View.GONE
        }
        downloadReceiptView?.setOnClickListener { view -> onDownloadReceiptClick(transaction, view) }
        // Only tutors get the link to the full fee record.
        if (!presenter.isTutor()) {
            viewRecordView?.visibility = View.GONE
        } else {
            viewRecordView?.visibility = View.VISIBLE
            viewRecordView?.setOnClickListener { view -> onViewRecordClick(transaction, view) }
        }
    }

    /**
     * Starts the download for either role, then closes the paid sheet.
     */
    private fun onDownloadReceiptClick(receiptId: FeeTransaction, view: View) {
        if (presenter.isTutor())
            downloadReceipt(receiptId)
        else
            downloadReceipt(receiptId)
        paidDetailsSheet?.dismiss()
    }

    /**
     * The FeeRecord carries only userFeeId; because 13222 is a handled request code, returning
     * from that screen closes this list too.
     */
    private fun onViewRecordClick(feeRecord: FeeTransaction, view: View) {
        val feeRecord1 = FeeRecord()
        feeRecord1.id = feeRecord.userFeeId
        val intent = Intent(this, PaymentsInstallmentsActivity::class.java)
        intent.putExtra("param_fee_record", feeRecord1)
        startActivityForResult(intent, 13222)
        paidDetailsSheet?.dismiss()
    }

    /**
     * Payer view of an unpaid instalment: the relative date and the tutor-only controls are
     * hidden, and only payment actions stay visible.
     */
    private fun bindUnpaidDetails(transaction: FeeTransaction) {
        nameView?.text = transaction.transactionName
        installmentView?.text = String.format(Locale.ENGLISH, getString(R.string.installment_number),
                transaction.instalmentNumber)
        dateView?.setVisibility(View.GONE)
        val amount = DateUtils2.getAmountWithTax(transaction.discountedAmount, transaction.taxType, transaction.taxValue)
        amountView?.text = String.format(Locale.ENGLISH, "%s%.2f", getString(R.string.rupee_symbol), amount)
        dueDateView?.text = DateUtils2.formatDate(transaction.dueDate, getString(R.string.date_format_Z_gmt),
                getString(R.string.date_format_day_month_year_slash))
        if (!TextUtils.isEmpty(transaction.remarks)) {
            notesView?.visibility = View.VISIBLE
            notesView?.text = String.format(Locale.ENGLISH, "%s%s", getString(R.string.notes_with_colon),
                    transaction.remarks)
        } else {
            notesView?.visibility = View.GONE
        }
        editView?.visibility = View.GONE
        recordPaymentView?.visibility = View.GONE
        sendReminderView?.visibility = View.GONE
        // The label starts as the plain pay text and becomes the full-fees text only when EzCred
        // is active, in which case the EzCred option is also shown.
        payFeesView?.text = getString(R.string.pay_fees)
        if (transaction.ezEMIActive == ChatOption.YES.value) {
            payFeesView?.text = getString(R.string.pay_full_fees)
            payWithEzCredLayout?.visibility = View.VISIBLE
            payWithEzCredLayout?.setOnClickListener { view -> onEzPayClick(transaction, view) }
        } else {
            payWithEzCredLayout?.visibility = View.GONE
        }
        payFeesView?.visibility = View.VISIBLE
        payFeesView?.setOnClickListener { view -> onPayFeesClick(transaction, view) }
    }

    /**
     * Tutor view of an unpaid instalment: fills the relative due date and wires edit, record and
     * reminder actions, and hides the pay button. It formats with the device locale, so digits and
     * the decimal separator follow it, unlike the payer bindings.
     */
    private fun bindTutorDetails(transaction: FeeTransaction) {
        nameView?.text = transaction.student.name
        installmentView?.text = String.format(Locale.getDefault(), getString(R.string.installment_name_number),
                transaction.transactionName, transaction.instalmentNumber)
        // The parse can throw ParseException, which onItemClick catches; with day resolution a due
        // date two days ahead reads like in 2 days.
        dateView?.text = DateUtils.getRelativeTimeSpanString(gmtFormat?.parse(transaction.dueDate)!!.time,
                System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS)
        // The tax value comes from presenter.getTaxValue(), not from the transaction.
        val amount = DateUtils2.getAmountWithTax(transaction.discountedAmount, transaction.taxType, presenter.getTaxValue())
        amountView?.text = String.format(Locale.getDefault(), "%s%.2f", getString(R.string.rupee_symbol), amount)
        dueDateView?.text = DateUtils2.formatDate(transaction.dueDate, getString(R.string.date_format_Z_gmt),
                getString(R.string.date_format_day_month_year_slash))
        if (!TextUtils.isEmpty(transaction.remarks)) {
            notesView?.visibility = View.VISIBLE
            notesView?.text = String.format(Locale.getDefault(), "%s%s", getString(R.string.notes_with_colon),
                    transaction.remarks)
        } else {
            notesView?.visibility = View.GONE
        }

        editView?.setOnClickListener { view -> onInstalmentsClick(transaction, view) }
        recordPaymentView?.setOnClickListener { view -> onRecordPaymentClick(transaction, view) }
        sendReminderView?.setOnClickListener { view -> onSendReminderClick(transaction, view) }
        payFeesView?.visibility = View.GONE
    }

    /**
     * shouldFinish is set before the isActive check, so it stays set even when the error path
     * runs.
     */
    private fun onEzPayClick(feeTransaction: FeeTransaction, view: View) {
        unpaidDetailsSheet?.dismiss()
        shouldFinish = true
        if (feeTransaction.isActive == ChatOption.YES.value)
            presenter.payWithEzCred(feeTransaction.id)
        else
            showError(R.string.you_can_pay_fees_active_instalments_only)
    }

    /**
     * Only active instalments can be paid; the transaction is sent as a one-item list under
     * PARAM_TRANSACTIONS, and the sheet is dismissed either way.
     */
    private fun onPayFeesClick(feeTransaction: FeeTransaction, view: View) {
        if (feeTransaction.isActive == ChatOption.YES.value) {
            var intent = Intent(this, PayFeeActivity::class.java)
            val listTransaction = ArrayList<FeeTransaction>()
            listTransaction.add(feeTransaction)
            intent.putParcelableArrayListExtra("PARAM_TRANSACTIONS", listTransaction)
            startActivityForResult(intent, 776)
        } else
            showError(R.string.you_can_pay_fees_active_instalments_only)
        unpaidDetailsSheet?.dismiss()
    }

    /**
     * Opens the same instalments screen as onViewRecordClick, from the tutor's unpaid sheet, with
     * a FeeRecord holding only userFeeId.
     */
    private fun onInstalmentsClick(transaction: FeeTransaction, view: View) {
        val feeRecord = FeeRecord()
        feeRecord.id = transaction.userFeeId
        val intent = Intent(this, PaymentsInstallmentsActivity::class.java)
        intent.putExtra("param_fee_record", feeRecord)
        startActivityForResult(intent, 13222)
        unpaidDetailsSheet?.dismiss()
    }

    /**
     * Recording a payment needs an active instalment; the transaction goes to
     * RecordPaymentActivity with code 4521, whose return closes this list.
     */
    private fun onRecordPaymentClick(transaction: FeeTransaction, view: View) {
        if (transaction.isActive == ChatOption.YES.value) {
            val intent = Intent(this, RecordPaymentActivity::class.java)
            intent.putExtra("param_fee_transaction", transaction)
            startActivityForResult(intent, 4521)
        } else
            showError(R.string.make_instalment_active_first)
        unpaidDetailsSheet?.dismiss()
    }

    /**
     * Sends the reminder through the presenter with the fee id, the transaction id and the
     * presenter's sender id; this screen stays open and only the sheet closes.
     */
    private fun onSendReminderClick(transaction: FeeTransaction, view: View) {
        if (transaction.isActive == ChatOption.YES.value)
            transaction.let { presenter.sendReminder(it.userFeeId, it.id, presenter.getSenderId()) }
        else
            showError(R.string.make_instalment_active_first)
        unpaidDetailsSheet?.dismiss()
    }

    override fun onDataEmpty() {

    }

    override fun onPaymentsLoaded(data: PaymentsResponseModel.Data.ResponseData?) {

    }
}
