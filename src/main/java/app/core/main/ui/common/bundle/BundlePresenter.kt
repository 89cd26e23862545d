package app.core.main.ui.common.bundle

import co.valmera.app.data.network.api.StoreApi
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import core.app.main.ui.common.courses.batchdetail.OnlineBatchDetailPresenter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import shared.app.core.data.AppPreferences

/**
 * Buying a course with recommended ones: the recommendations, the price of the picked set (with its coupon),
 * the order for the set, and the verified payment.
 */
class BundlePresenter<V : BundleRecommendView>(private val dataManager: AppPreferences) {

    private var view: V? = null
    private val disposables = CompositeDisposable()
    private val api get() = dataManager.api(StoreApi::class.java)

    fun attachView(view: V) {
        this.view = view
    }

    /** Lets go of the screen; a running payment verification still reaches the server. */
    fun detachView() {
        view = null
    }

    /** The courses recommended with the one being bought (the user's open order), and the saved state. */
    fun fetchBundleDetails() = call(api.bundle()) { answer ->
        answer.data?.let { view?.onBundleDataLoaded(it) }
        answer.data?.state?.let { view?.onStatesLoaded(it) }
    }

    fun fetchCouponDetails(courseId: String) = updateSelectedCourses(courseId, null)

    /** The price breakup (and best coupon) of the course with the picked ones. */
    fun updateSelectedCourses(courseId: String, selected: HashSet<Int?>?) =
        call(api.coupons(courseId.toInt(), selected?.filterNotNull()?.joinToString(","))) { view?.onCouponsLoaded(it) }

    /** Turns the order into one for all the picked courses; the view then pays for it. */
    @Suppress("UNUSED_PARAMETER")
    fun fetchPriceDetails(courseIds: HashSet<Int?>, orderId: String?, redemptionId: String?, amount: Long?,
                          couponCode: String?, couponApplied: Int) {
        val body = JsonObject().apply {
            add("courseIds", JsonArray().apply { courseIds.filterNotNull().forEach { add(it) } })
            addProperty("orderId", orderId)
            if (couponApplied == 1) addProperty("couponCode", couponCode)
        }
        call(api.order(body)) { view?.onPaymentSuccess(it.data?.get("orderId")?.asString.orEmpty(), it.data.toString()) }
    }

    @Suppress("UNUSED_PARAMETER")
    fun verifyPayment(orderId: String, razorpayId: String, amount: Long, state: String?, couponApplied: Int,
                      redemptionId: String?, couponCode: String?) =
        call(api.verifyPayment(orderId, OnlineBatchDetailPresenter.paymentBody(razorpayId, amount, false, state, null))) {
            view?.onPurchaseSuccess()
        }

    private fun <T : Any> call(request: Single<T>, onSuccess: (T) -> Unit) {
        disposables.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(onSuccess) { view?.showError(it.localizedMessage) })
    }
}
