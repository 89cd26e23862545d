package co.valmera.app.ui.tutor.couponManagement.couponUsageDetails

import co.valmera.app.ui.tutor.couponManagement.CouponListScreen
import co.valmera.mark.R

/** Who used a coupon, on which course, and when. */
class CouponUsageDetails : CouponListScreen("usages", R.string.coupon_usage)
