package app.common.core.ui.tutor.coupons.models

import co.valmera.app.data.model.base.BaseResponseModel

/** The backend's answer to a change of a coupon: "success" for a delete, the changed coupon as "result" otherwise. */
class CouponApiResponse : BaseResponseModel() {
    var data: Result? = null

    class Result(val success: Boolean?, val result: Any?)
}
