/*
 * Holds sessions keyed by device sn and removal times keyed by session id.
 */
package com.selvero.xyxpos.core.data.staff

internal data class StaffLoginRegistryMemorySnapshot(
    val sessionsBySn: Map<String, PosStaffLoginSession>,
    val removedSessionIds: Map<String, Long>,
)
