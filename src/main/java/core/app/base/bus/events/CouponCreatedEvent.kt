package core.app.base.bus.events

/** Sent on the app's event bus when a coupon was created or saved, so that lists of coupons reload. */
class CouponCreatedEvent
