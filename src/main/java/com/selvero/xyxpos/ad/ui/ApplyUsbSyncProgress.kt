/*
 * Maps one USB file-sync progress report onto the activity's sync state.
 */
package com.selvero.xyxpos.ad.ui

import com.selvero.xyxpos.ad.data.AdFileSyncProgress

private suspend fun applyUsbSyncProgress(activity: AdMainActivity, progress: AdFileSyncProgress) {
    activity.syncState = activity.syncStateForProgress(progress)
}
