package co.valmera.app.ui.tutor.couponManagement.createCoupon

import co.valmera.app.data.network.ApiException
import co.valmera.app.ui.tutor.couponManagement.BaseCouponPresenter
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import shared.app.core.data.AppPreferences

/** Coupon step 2: whether the typed code is free. */
interface CouponView {
    fun onCodeAvailable(couponCode: String?)
    fun onCodeUnavailable(couponModel: CouponBaseModel?)
}

/** Coupon step 2: a code is free when the organisation has no coupon under it. */
class MvpPresenter<V : CouponView>(dataManager: AppPreferences) : BaseCouponPresenter<V>(dataManager) {

    fun checkCouponCode(code: String) = call(api.coupon(code), {
        if ((it as? ApiException)?.code == 404) view?.onCodeAvailable(code) else view?.onCodeUnavailable(null)
    }) { view?.onCodeUnavailable(it) }
}
