/*
 * Lists a private coupon's students through the shared list screen. For an editable coupon it adds
 * a button that opens CouponStudentSelection in edit mode for this coupon's code.
 */
package co.valmera.app.ui.tutor.couponManagement.couponStudentDetails

import android.content.Intent
import android.os.Bundle
import co.valmera.app.ui.tutor.couponManagement.CouponListScreen
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.mark.R

/** The students a private coupon is for; its creator (PARAM_IS_EDITABLE) can change the list. */
class CouponStudentDetails : CouponListScreen("students", R.string.coupon_students) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // PARAM_IS_EDITABLE defaults to false, so without it no edit button appears.
        if (intent.getBooleanExtra("PARAM_IS_EDITABLE", false)) showAction(R.string.edit_student_list) {
            startActivity(Intent(this, CouponStudentSelection::class.java)
                .putExtra("PARAM_COUPON_COURSE_EDIT", true).putExtra("PARAM_COUPON_CODE", couponCode))
        }
    }
}
