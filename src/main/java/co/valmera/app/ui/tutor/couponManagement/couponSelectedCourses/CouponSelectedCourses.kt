/*
 * Lists a coupon's courses through the shared list screen and, when the intent marks the coupon
 * editable, adds an edit button. A tap fetches the coupon again. Only after that fetch succeeds
 * does it open CouponCourseDetails in edit mode, with the coupon's code and minimum cart value.
 */
package co.valmera.app.ui.tutor.couponManagement.couponSelectedCourses

import android.content.Intent
import android.os.Bundle
import co.valmera.app.ui.tutor.couponManagement.CouponListScreen
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.mark.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** The courses a coupon is for; its creator (PARAM_IS_EDITABLE) can change the list. */
class CouponSelectedCourses : CouponListScreen("courses", R.string.coupon_courses) {

    /**
     * Holds the edit fetches so onDestroy can stop them; each tap adds one.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra defaults to false, so an intent without it gives a read-only list.
        if (intent.getBooleanExtra("PARAM_IS_EDITABLE", false)) showAction(R.string.edit_course_list) { editCourses() }
    }

    override fun onDestroy() {
        // Cleared before super so a fetch still running cannot start the picker after the screen
        // is destroyed.
        disposables.clear()
        super.onDestroy()
    }

    /** Opens the course picker in its edit mode, with the coupon's minimum cart value. */
    private fun editCourses() {
        // The minimum is truncated to a whole number: 499.9 becomes "499". A missing value becomes
        // the string "null" through toString on null.
        disposables.add(api.coupon(couponCode.orEmpty()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ answer ->
                startActivity(Intent(this, CouponCourseDetails::class.java)
                    .putExtra(CouponCourseDetails.PARAM_COUPON_TYPE, CouponCourseDetails.SPECIFIC_COURSE_EDIT)
                    .putExtra(CouponCourseDetails.PARAM_COUPON_COURSE_EDIT, true)
                    .putExtra(CouponCourseDetails.PARAM_COUPON_CODE, couponCode)
                    .putExtra(CouponCourseDetails.PARAM_MINIMUM_CART_VALUE,
                        answer.data?.getCoupon()?.minimumCartValueAllowed?.toInt().toString()))
            }, { showError(it.localizedMessage) }))
    }
}
