package app.common.core.ui.tutor.coupons.details

import app.common.core.ui.tutor.coupons.models.CouponApiResponse
import app.common.core.ui.tutor.coupons.models.CouponDetailsResponse
import co.valmera.app.ui.tutor.couponManagement.BaseCouponPresenter
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import com.google.gson.JsonObject
import shared.app.core.data.AppPreferences

/**
 * The coupon details screen: the coupon (null when it can't be loaded), the outcome of a status change or
 * delete (isActive true: a delete), and of a limit change (updatedType: a CouponDetails update type).
 * A failed request comes back as a null response.
 */
interface CouponDetailsView {
    fun onStatusUpdated(response: CouponApiResponse?, isActive: Boolean?, active: Boolean)
    fun onCouponDetailsLoaded(response: CouponDetailsResponse?)
    fun onUpdateResult(response: CouponApiResponse?, updatedType: Int)
}

/** The coupon details screen: loads the coupon and changes its status, its limits, or deletes it. */
class CouponPresenter<V : CouponDetailsView>(dataManager: AppPreferences) : BaseCouponPresenter<V>(dataManager) {

    fun fetchCouponDetails(code: String?) =
        call(api.details(code.orEmpty()), { view?.onCouponDetailsLoaded(null) }) { view?.onCouponDetailsLoaded(it) }

    fun makeCouponActiveInactive(code: String?, active: Boolean) =
        call(api.updateStatus(code.orEmpty(), JsonObject().apply { addProperty("active", active) }),
            { view?.onStatusUpdated(null, false, active) }) { view?.onStatusUpdated(it, false, active) }

    fun deleteCoupon(code: String?) =
        call(api.delete(code.orEmpty()), { view?.onStatusUpdated(null, true, false) }) { view?.onStatusUpdated(it, true, false) }

    fun updateOverallUsage(code: String?, limit: Int) = updateLimit(code, "totalLimit", limit, CouponDetails.COUPON_USAGE_LIMIT)

    fun updateMinOrderValue(code: String?, value: Float) = updateLimit(code, "minimumCartValueAllowed", value, CouponDetails.MINIMUM_ORDER_VALUE)

    fun updatePerStudentUsage(code: String?, limit: Int) = updateLimit(code, "userLimit", limit, CouponDetails.USAGE_PER_STUDENT)

    private fun updateLimit(code: String?, key: String, value: Number, type: Int) =
        call(api.updateLimits(code.orEmpty(), JsonObject().apply { addProperty(key, value) }),
            { view?.onUpdateResult(null, type) }) { view?.onUpdateResult(it, type) }
}
