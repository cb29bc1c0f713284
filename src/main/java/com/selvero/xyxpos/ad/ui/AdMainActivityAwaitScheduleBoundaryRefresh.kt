/*
 * Waits for the repository's next schedule change and then reloads advertisements; returns at once
 * when none is pending.
 */
package com.selvero.xyxpos.ad.ui

import kotlinx.coroutines.delay

internal suspend fun AdMainActivity.awaitScheduleBoundaryRefresh() {
    val changeAt = repository.nextScheduleChangeAt() ?: return
    delay((changeAt - System.currentTimeMillis()).coerceAtLeast(1L))
    loadAdvertisements("schedule_boundary")
}
