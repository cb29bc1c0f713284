package com.selvero.xyxpos.ad.ui

import kotlinx.coroutines.delay

/**
 * Clears the activity's sync state once closeMillis has elapsed.
 */
private suspend fun hideUsbSyncResult(closeMillis: Long, activity: AdMainActivity) {
    delay(closeMillis)
    activity.syncState = null
}
