package events

/** Sent on the app's notification bus when a coupon has been saved, so coupon lists reload. */
class CouponRefreshEvent
