package co.valmera.app.data.model.videostore.overview

/** A coupon's expiry. */
class ExpireDetails
