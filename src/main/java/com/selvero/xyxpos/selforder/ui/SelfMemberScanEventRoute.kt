/*
 * Lists the destinations a scanned member code can be routed to.
 */
package com.selvero.xyxpos.selforder.ui

internal enum class SelfMemberScanEventRoute {
    MEMBER_VERIFICATION,
    MEMBER_LOOKUP,
    MEMBER_PAYMENT,
    PASS_THROUGH
}
