/*
 * Switches to the main dispatcher, running at once when already on it, then applies one sync
 * progress update to the activity's store configuration sync state.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun dispatchStoreConfigurationSyncUpdate(
    activity: SettingActivity,
    progress: StoreConfigurationSyncProgress,
) {
    withContext(Dispatchers.Main.immediate) {
        updateStoreConfigurationSyncState(
            activity = activity,
            progress = progress,
        )
    }
}
