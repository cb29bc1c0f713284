/*
 * Holds at most one payment snapshot for the whole process, tagged with the source it was built
 * under. update stores it only while that source is still current, and peek returns it only when
 * the current source equals the stored one.
 */
package com.selvero.xyxpos.pos.member

internal object MemberRechargePaymentRuntimeCache {
    /**
     * Volatile so a slot replaced on one thread is seen by readers on other threads.
     */
    @Volatile
    private var cached: MemberRechargePaymentCacheEntry? = null

    // Returns the cached snapshot only while its source is still the current one.
    fun peek(
        source: MemberRechargePaymentSource?,
    ): MemberRechargePaymentSnapshot? {
        val currentSource = source ?: return null
        if (!currentSource.isCurrent()) return null
        val entry = cached ?: return null
        return entry.snapshot.takeIf { entry.source == currentSource }
    }

    fun update(
        source: MemberRechargePaymentSource,
        snapshot: MemberRechargePaymentSnapshot,
    ): Boolean {
        if (!source.isCurrent()) return false
        cached = MemberRechargePaymentCacheEntry(source, snapshot)
        return true
    }
}
