package co.valmera.app.ui.common.userprofile.paymentsfragment

import app.ui.date.AppConstants
import co.valmera.app.data.network.api.FeeApi
import co.valmera.mark.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import stub.payments.PaymentGateway

/**
 * The fee instalments' presenter: who is looking (tutor or student), the organisation's tax rate for
 * tutors, reminders, and paying an instalment by EMI through the payment gateway.
 */
class MvpPresenter<V : PaymentsListingView>(private val dataManager: AppPreferences) {

    private var view: V? = null
    private var taxValue: Double? = null

    fun onAttach(view: V) {
        this.view = view
        if (isTutor()) call(api().settings()) { taxValue = it.data?.get("taxValue")?.asDouble }
    }

    fun isTutor() = dataManager.currentUser.type == AppConstants.UserRoleType.TUTOR.value

    fun getSenderId() = dataManager.currentUser.id

    /** The organisation's tax rate (percent), known to tutors. */
    fun getTaxValue() = taxValue

    fun getPermissions(vararg permissions: String): Array<String> = arrayOf(*permissions)

    fun sendReminder(userFeeId: Int, transactionId: Int, senderId: Int) {
        val body = JsonObject().apply {
            addProperty("userFeeId", userFeeId)
            addProperty("senderId", senderId)
        }
        call(api().sendReminder(transactionId, body)) { view?.showMessage(R.string.reminder_sent) }
    }

    /** Pays the instalment by EMI: the lender's checkout (the gateway's) charges it, then the payment is recorded. */
    fun payWithEzCred(transactionId: Int) {
        PaymentGateway.checkout(0L, "emi_$transactionId", object : PaymentGateway.Callback {
            override fun onPaid(paymentId: String) {
                val body = JsonObject().apply {
                    add("transactionIds", JsonArray().apply { add(transactionId) })
                    addProperty("paymentId", paymentId)
                    addProperty("paymentMode", "EMI")
                }
                call(api().pay(body)) { view?.showMessage(R.string.payment_successful) }
            }

            override fun onUnpaid(reason: String) {
                view?.showError(reason)
            }
        })
    }

    private fun <T> call(request: Single<T>, onSuccess: (T) -> Unit) {
        request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSuccess(it) }, { view?.showError(it.localizedMessage) })
    }

    private fun api() = dataManager.api(FeeApi::class.java)
}
