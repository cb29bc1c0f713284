/*
 * Decides whether a member payment still needs verification by comparing a positive member id with
 * the member authorized through a dynamic QR code.
 */
package com.selvero.xyxpos.selforder.ui

object SelfMemberPaymentAuthorizationPolicy {
    /**
     * For example, member 5 with authorized id 5 gives false, while member 5 with null or 7 gives
     * true, and member 0 always gives true.
     */
    fun requiresAdditionalVerification(
        memberId: Long,
        dynamicQrAuthorizedMemberId: Long?,
    ): Boolean = memberId <= 0L ||
        dynamicQrAuthorizedMemberId == null ||
        dynamicQrAuthorizedMemberId != memberId

    fun matchingAuthorizedMemberId(
        memberId: Long?,
        dynamicQrAuthorizedMemberId: Long?,
    ): Long? {
        val targetMemberId = memberId?.takeIf { it > 0L } ?: return null
        return dynamicQrAuthorizedMemberId?.takeIf { it == targetMemberId }
    }
}
