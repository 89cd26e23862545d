package co.valmera.app.data.model.videostore.overview

/** A coupon's share link. */
class CouponLinkDetails
