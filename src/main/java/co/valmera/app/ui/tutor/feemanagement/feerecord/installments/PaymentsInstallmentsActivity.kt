/*
 * Loads a fee record's instalments from FeeApi and builds one editable row per unpaid instalment:
 * an amount field and an active checkbox, remembered in rows together with the instalment id. Save
 * turns rows back into a JSON body for updateInstalments and finishes with RESULT_OK on success.
 * Both requests go through call, which shows loading and reports errors, and they are cleared when
 * the activity is destroyed.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments

import android.os.Bundle
import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.date.AppConstants
import co.valmera.app.data.model.payments.feerecord.FeeRecord
import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel
import co.valmera.app.data.network.api.FeeApi
import co.valmera.app.ui.base.BaseActivity
import co.valmera.mark.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A fee record's instalments (param_fee_record) for the tutor to edit: each unpaid one's amount and
 * whether it is active. Save stores them and ends with RESULT_OK.
 */
class PaymentsInstallmentsActivity : BaseActivity() {

    /**
     * One entry per shown instalment: its id, amount field and active checkbox. show rebuilds the
     * list and Save reads it in the same order.
     */
    private val rows = ArrayList<Triple<Int, EditText, CheckBox>>()
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payments_installments)
        title = getString(R.string.edit_instalments)
        // Without the extra the activity closes at once.
        val record = intent.getParcelableExtra<FeeRecord>("param_fee_record") ?: return finish()
        call(api().feeRecord(record.id)) { show(it.data) }
        findViewById<TextView>(R.id.btn_save_instalments).setOnClickListener {
            val body = JsonObject().apply {
                add("instalments", JsonArray().apply {
                    // Only unpaid instalments are in rows, so paid ones are left out of the update
                    // body.
                    rows.forEach { (id, amount, active) ->
                        add(JsonObject().apply {
                            addProperty("id", id)
                            // Text that does not parse as a number, including an empty field, is
                            // sent as 0.0.
                            addProperty("discountedAmount", amount.text.toString().toDoubleOrNull() ?: 0.0)
                            addProperty("isActive", if (active.isChecked) AppConstants.YesNo.YES.value else AppConstants.YesNo.NO.value)
                        })
                    }
                })
            }
            // The result is set only after the backend accepts the update; on failure the screen
            // stays open with the error.
            call(api().updateInstalments(record.id, body)) { setResult(RESULT_OK); finish() }
        }
    }

    private fun show(record: PaymentsResponseModel.Data.ResponseData?) {
        val list = findViewById<LinearLayout>(R.id.ll_instalments)
        // Clearing the views and the rows together keeps them paired if the record is shown again.
        list.removeAllViews()
        rows.clear()
        // A null record or instalment list shows nothing, and any isPaid value other than YES
        // counts as unpaid.
        record?.instalments?.filter { it.isPaid != AppConstants.YesNo.YES.value }?.forEach {
            list.addView(TextView(this).apply { text = getString(R.string.installment_name_number, it.transactionName, it.instalmentNumber) })
            val amount = EditText(this).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                setText(it.discountedAmount?.toString())
            }
            val active = CheckBox(this).apply { setText(R.string.active); isChecked = it.isActive == AppConstants.YesNo.YES.value }
            list.addView(amount)
            list.addView(active)
            rows.add(Triple(it.id, amount, active))
        }
    }

    /**
     * Shows loading, runs the request off the main thread, then hides loading before handing the
     * result on or showing the error.
     */
    private fun <T> call(request: Single<T>, onSuccess: (T) -> Unit) {
        showLoading()
        disposables.add(request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ hideLoading(); onSuccess(it) }, { hideLoading(); showError(it.localizedMessage) }))
    }

    override fun onDestroy() {
        // Clearing drops results still on the way, so no callback runs on a destroyed activity.
        disposables.clear()
        super.onDestroy()
    }

    private fun api() = activityComponent.dataManager().api(FeeApi::class.java)
}
