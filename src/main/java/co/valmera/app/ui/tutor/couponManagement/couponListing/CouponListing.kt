/*
 * Lists the tutor's coupons through the shared list screen. Tapping a row opens CouponDetails with
 * that row's code and editable flag.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import co.valmera.app.ui.tutor.couponManagement.CouponListScreen
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import co.valmera.mark.R

/** The tutor's coupons: a tap opens one (editable when the tutor made it). */
class CouponListing : CouponListScreen("coupons", R.string.coupons) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Row positions match items one to one, because the base screen builds its adapter from
        // items in order.
        findViewById<ListView>(R.id.lv_coupon_items).setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, CouponDetails::class.java)
                .putExtra("PARAM_COUPON_CODE", items[position].get("code").asString)
                .putExtra("PARAM_IS_EDITABLE", items[position].get("editable").asBoolean))
        }
    }
}
