/*
 * Suspending wrapper that forwards to PosStaffSession's login-account readiness check.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.staff.PosStaffSession

internal suspend fun ensureLoginStaffAccountsReady() {
    PosStaffSession.ensureLoginStaffAccountsReady()
}
