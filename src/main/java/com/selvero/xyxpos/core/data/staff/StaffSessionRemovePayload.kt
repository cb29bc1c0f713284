/*
 * One removed staff session, with reason holding a StaffSessionRemovalReason code.
 */
package com.selvero.xyxpos.core.data.staff

data class StaffSessionRemovePayload(
    val staffId: Long,
    val sessionId: String,
    val sn: String,
    val reason: String,
    val removedAtMillis: Long,
)
