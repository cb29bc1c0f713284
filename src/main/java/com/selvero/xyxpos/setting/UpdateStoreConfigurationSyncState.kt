/*
 * Replaces the activity's store configuration sync state with the result of applying one progress
 * update to it.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress

internal suspend fun updateStoreConfigurationSyncState(
    activity: SettingActivity,
    progress: StoreConfigurationSyncProgress,
) {
    activity.storeConfigurationSyncState = activity.storeConfigurationSyncState.update(progress)
}
