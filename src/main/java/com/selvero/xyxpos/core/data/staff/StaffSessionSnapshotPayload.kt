/*
 * The master's session view, where removal counts only for ids in removedSessionIds that are
 * absent from sessions.
 */
package com.selvero.xyxpos.core.data.staff

data class StaffSessionSnapshotPayload(
    val requestId: String,
    val masterSn: String,
    val generatedAtMillis: Long,
    val sessions: List<PosStaffLoginSession>,
    val removedSessionIds: Map<String, Long>,
)
