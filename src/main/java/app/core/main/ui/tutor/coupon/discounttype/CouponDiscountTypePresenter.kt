package app.core.main.ui.tutor.coupon.discounttype

import co.valmera.app.ui.tutor.couponManagement.BaseCouponPresenter
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import shared.app.core.data.AppPreferences
import java.util.Calendar

/** Coupon step 1: the coupon to edit (null when it can't be loaded) and the check of a percentage. */
interface CouponDiscountTypeView {
    fun onCouponLoaded(couponData: CouponBaseModel?)
    fun onPercentAmountValidated(percentValid: Boolean?)
}

/** Coupon step 1: loads a coupon to edit by its code, and checks the discount and the picked times. */
class CouponDiscountTypePresenter<V : CouponDiscountTypeView>(dataManager: AppPreferences) : BaseCouponPresenter<V>(dataManager) {

    fun fetchCouponDetails(code: String) = call(api.coupon(code), { view?.onCouponLoaded(null) }) { view?.onCouponLoaded(it) }

    /** A percentage discount is 1 to 100. */
    fun validatePercentAmount(percent: Int) {
        view?.onPercentAmountValidated(percent in 1..100)
    }

    /** Whether the day picked, at the time picked, is a minute already past. */
    fun isTimeBeforeNow(selected: Calendar, hourOfDay: Int, minute: Int) =
        minuteOf(selected, hourOfDay, minute) < System.currentTimeMillis() / MINUTE

    /** Whether the end day picked, at the time picked, is not after the start. */
    fun isEndTimeBeforeStart(selected: Calendar, start: Calendar, hourOfDay: Int, minute: Int) =
        minuteOf(selected, hourOfDay, minute) <= start.timeInMillis / MINUTE

    private fun minuteOf(day: Calendar, hourOfDay: Int, minute: Int) = (day.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, hourOfDay)
        set(Calendar.MINUTE, minute)
    }.timeInMillis / MINUTE

    private companion object {
        const val MINUTE = 60_000L
    }
}
