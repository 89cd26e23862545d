package co.valmera.app.ui.tutor.couponManagement.couponHistory

import co.valmera.app.ui.tutor.couponManagement.CouponListScreen
import co.valmera.mark.R

/** What was done to a coupon, latest first. */
class CouponHistory : CouponListScreen("history", R.string.coupon_history)
