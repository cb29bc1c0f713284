/*
 * Suspending pass-through that saves KDS timeout settings with the activity and returns the
 * store's success flag.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.kds.KdsTimeoutSettingsStore

internal suspend fun saveKdsTimeoutSettings(
    activity: SettingActivity,
    settings: KdsTimeoutSettings,
): Boolean {
    return KdsTimeoutSettingsStore.save(activity, settings)
}
