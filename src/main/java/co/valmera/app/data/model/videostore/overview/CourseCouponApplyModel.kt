package co.valmera.app.data.model.videostore.overview

import shared.app.api.network.response.model.base.BaseResponse

import com.google.gson.annotations.SerializedName

class CourseCouponApplyModel:BaseResponse() {
    /**
     * Holds the "data" object on top of the BaseResponse fields. Null when the key is absent.
     */
    @SerializedName("data")
    var data:CouponApplyModel?=null
}
