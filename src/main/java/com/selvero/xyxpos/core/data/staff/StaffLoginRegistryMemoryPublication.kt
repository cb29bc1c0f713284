/*
 * Pairs a login session with an optional previous local session.
 */
package com.selvero.xyxpos.core.data.staff

class StaffLoginRegistryMemoryPublication(
    internal val session: PosStaffLoginSession,
    internal val previousLocalSession: PosStaffLoginSession?,
)
