/*
 * Pairs one coupon with its price lines; CouponDetailModel.couponsList holds a list of these.
 */
package co.valmera.app.data.model.videostore.overview

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class CouponsModel {

    @SerializedName("coupon")
    var coupon: CouponInfoModel? = null

    @SerializedName("priceDetails")
    var priceDetails: ArrayList<CouponPriceDetail>? = null

}
