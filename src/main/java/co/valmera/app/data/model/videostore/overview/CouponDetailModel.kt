/*
 * Gson target for the body of a coupon list response: the coupons, a label block and two counts.
 */
package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class CouponDetailModel {

    @SerializedName("coupons")
    var couponsList: ArrayList<CouponsModel>? = null

    @SerializedName("label")
    var label: CouponLabelModel? = null

    @SerializedName("totalCount")
    var totalCount: Int? = -1

    /**
     * Copied from totalCount when the object is built, so it starts at -1. Later writes to
     * totalCount do not change it.
     */
    @SerializedName("inVisibleCouponCount")
    var inVisibleCouponCount: Int? = totalCount

}
