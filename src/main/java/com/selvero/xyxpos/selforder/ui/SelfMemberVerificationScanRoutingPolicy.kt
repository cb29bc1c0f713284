/*
 * Stateless decision helpers for member scans. One routes a scanner key event to verification,
 * lookup, payment or pass-through. The others drop stale verification lookups by comparing the
 * session and member ids that callers pass in.
 */
package com.selvero.xyxpos.selforder.ui

internal object SelfMemberVerificationScanRoutingPolicy {
    fun resolveRoute(
        scannerKeyEvent: Boolean,
        memberVerificationVisible: Boolean,
        memberLookupAvailable: Boolean,
        directMemberPaymentAvailable: Boolean
    ): SelfMemberScanEventRoute = when {
        // The branch order sets priority: non-scanner events always pass through, and a visible
        // verification dialog outranks lookup, which outranks direct payment.
        !scannerKeyEvent -> SelfMemberScanEventRoute.PASS_THROUGH
        memberVerificationVisible -> SelfMemberScanEventRoute.MEMBER_VERIFICATION
        memberLookupAvailable -> SelfMemberScanEventRoute.MEMBER_LOOKUP
        directMemberPaymentAvailable -> SelfMemberScanEventRoute.MEMBER_PAYMENT
        else -> SelfMemberScanEventRoute.PASS_THROUGH
    }

    /**
     * A null lookup session id never matches.
     */
    fun isCurrentVerificationLookupInFlight(
        currentSessionId: Long,
        lookupSessionId: Long?
    ): Boolean = lookupSessionId == currentSessionId

    /**
     * A null or non-positive expected member id gives false. Otherwise all four ids must agree;
     * for example, expected 7 with payment member 8 rejects the result.
     */
    fun canApplyVerificationLookupResult(
        expectedSessionId: Long,
        currentSessionId: Long,
        lookupSessionId: Long?,
        expectedMemberId: Long?,
        currentMemberId: Long?,
        paymentMemberId: Long?
    ): Boolean = expectedMemberId?.takeIf { it > 0L }?.let { expectedId ->
        expectedSessionId == currentSessionId &&
            lookupSessionId == expectedSessionId &&
            currentMemberId == expectedId &&
            paymentMemberId == expectedId
    } ?: false

    /**
     * Returns the scanned id only when it equals a positive expected id; otherwise returns null.
     */
    fun matchingVerificationMemberId(
        expectedMemberId: Long?,
        scannedMemberId: Long?
    ): Long? = expectedMemberId?.takeIf { it > 0L }?.let { expectedId ->
        scannedMemberId?.takeIf { it == expectedId }
    }
}
