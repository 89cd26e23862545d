package co.valmera.app.data.model.videostore.overview

/** The result of applying a coupon to a course. */
class CouponApplyModel
