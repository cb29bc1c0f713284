/*
 * Holds one login claim: staff, session, device, start time, and the session ids it supersedes.
 */
package com.selvero.xyxpos.core.data.staff

data class StaffLoginClaimPayload(
    val requestId: String,
    val staffId: Long,
    val staffName: String,
    val sessionId: String,
    val sn: String,
    val deviceName: String,
    val startedAtMillis: Long,
    val supersededSessionIds: Set<String> = emptySet(),
)
