/*
 * Groups an activated staff login session with its staff and registry memory publications and a
 * set of superseded session IDs, which is empty unless given.
 */
package com.selvero.xyxpos.login

import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.PosStaffSessionMemoryPublication
import com.selvero.xyxpos.core.data.staff.StaffLoginRegistryMemoryPublication

/**
 * As a data class, equals, hashCode and copy cover all four fields, including the superseded ID
 * set.
 */
data class ActivatedStaffLogin(
    val session: PosStaffLoginSession,
    val staffMemoryPublication: PosStaffSessionMemoryPublication,
    val registryMemoryPublication: StaffLoginRegistryMemoryPublication,
    val supersededSessionIds: Set<String> = emptySet(),
)
