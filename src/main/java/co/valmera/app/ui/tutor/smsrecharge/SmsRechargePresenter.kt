/*
 * Holds an attached view and sends RechargeApi calls through run, which subscribes off the main
 * thread and hands results or errors to the view if one is still attached. The fetch methods load
 * the remaining SMS or live-class balance. The recharge methods send the payment id, amount and
 * units in the same body shape. All requests share one CompositeDisposable, which is cleared on
 * detach.
 */
package co.valmera.app.ui.tutor.smsrecharge

import app.ui.date.AppConstants
import co.valmera.app.data.network.api.RechargeApi
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences
import javax.inject.Inject

/**
 * Loads the SMS credits or live hours left with their price, and after a payment adds the bought units
 * on the backend. Only a tutor may recharge.
 */
class SmsRechargePresenter<V : SmsRechargeView> @Inject constructor(private val dataManager: AppPreferences) {

    private var view: V? = null
    private val disposables = CompositeDisposable()

    /**
     * Looked up from dataManager on each use.
     */
    private val api get() = dataManager.api(RechargeApi::class.java)

    fun onAttach(view: V) {
        this.view = view
    }

    fun onDetach() {
        // clear, unlike dispose, leaves the container usable, so requests work again after a later
        // onAttach.
        disposables.clear()
        view = null
    }

    /**
     * Compares the stored user type with the tutor role's value.
     */
    fun hasPermission(): Boolean = dataManager.userType == AppConstants.UserRoleType.TUTOR.value

    fun fetchSmsDetails() {
        run(api.smsDetails()) { view?.showSmsDetails(it.data) }
    }

    fun fetchLiveStreamDetails() {
        run(api.liveDetails()) { view?.showLiveStreamData(it) }
    }

    /** amount: what was paid, in paise. */
    fun rechargeSms(paymentId: String, amount: Long, units: Long) {
        run(api.rechargeSms(body(paymentId, amount, units))) { view?.onSmsRechargeSuccess() }
    }

    fun rechargeLiveStream(paymentId: String, amount: Long, units: Long) {
        run(api.rechargeLive(body(paymentId, amount, units))) { view?.onLiveRechargeSuccess() }
    }

    /**
     * Both recharge calls send this same shape: paymentId, amount and units.
     */
    private fun body(paymentId: String, amount: Long, units: Long) = JsonObject().apply {
        addProperty("paymentId", paymentId)
        addProperty("amount", amount)
        addProperty("units", units)
    }

    private fun <T : Any> run(call: Single<T>, onSuccess: (T) -> Unit) {
        // Success and error both reach the view through a safe call, so a result that arrives with
        // no view attached is dropped.
        disposables.add(call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(onSuccess) { view?.showError(it.localizedMessage) })
    }
}
