package app.common.core.ui.tutor.coupons.models

import co.valmera.app.data.model.base.BaseResponseModel

/**
 * A coupon as its details screen shows it, worked out by the backend: labels, status, dates (epoch ms as
 * text, endDate "-1" for none) and six counts in order: used, students, courses ("All" or a number),
 * minimum order value, overall usage limit, usage per student (a number or "No limit").
 */
class CouponDetailsResponse : BaseResponseModel() {
    var data: Details? = null

    class Details {
        var amountLabel: String? = null
        var usageExhaustedInfo: Info? = null
        var couponAmount: Float = 0f
        var createdBy: String? = null
        var creatorName: String? = null
        var couponType: Label? = null
        var couponStatus: Label? = null
        var couponName: String? = null
        var couponCode: CodeLabel? = null
        var counts: List<Count>? = null
        var startDate: String? = null
        var endDate: String? = null
    }

    class Info(val message: String?, val color: String?)

    class Label(val name: String?, val colorHex: String?)

    class CodeLabel(val label: String?, val code: String?)

    class Count(val label: String?, val value: String?)
}
