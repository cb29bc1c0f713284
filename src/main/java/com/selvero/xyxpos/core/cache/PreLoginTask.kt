/*
 * Waits for startup preparation, preloads login staff accounts, pauses for a delay clamped to zero
 * or more, then warms the remaining pre-login caches.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.staff.PosStaffSession
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

private suspend fun CoreCacheWarmupCoordinator.preLoginTask(
    preLoginDelayMillis: Long
) {

    awaitStartupPreparation()
    warmTask("staff_snapshot") { PosStaffSession.preloadLoginStaffAccounts() }
    delay(preLoginDelayMillis.coerceAtLeast(0L))
    warmPreLoginCaches()
}
