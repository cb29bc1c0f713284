/*
 * Suspending wrapper that initializes the staff login session registry.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry

internal suspend fun initializeStaffLoginSessions() {
    StaffLoginSessionRegistry.initialize()
}
