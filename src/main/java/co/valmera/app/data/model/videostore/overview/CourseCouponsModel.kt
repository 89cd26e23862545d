/*
 * Response wrapper whose "data" object parses into CouponDetailModel. data stays null when the key
 * is absent.
 */
package co.valmera.app.data.model.videostore.overview

import co.valmera.app.data.model.base.BaseResponseModel

import com.google.gson.annotations.SerializedName

class CourseCouponsModel:BaseResponseModel() {
    @SerializedName("data")
    var data:CouponDetailModel?=null
}
