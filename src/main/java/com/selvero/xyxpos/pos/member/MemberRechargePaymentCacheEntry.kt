/*
 * Pairs a payment snapshot with the source state it was built under.
 */
package com.selvero.xyxpos.pos.member

internal data class MemberRechargePaymentCacheEntry(
    val source: MemberRechargePaymentSource,
    val snapshot: MemberRechargePaymentSnapshot,
)
