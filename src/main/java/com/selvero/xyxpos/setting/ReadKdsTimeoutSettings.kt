/*
 * Reads the KDS timeout settings from their store on the IO dispatcher, passing the activity
 * itself to the store.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.kds.KdsTimeoutSettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingActivity.readKdsTimeoutSettings(): KdsTimeoutSettings = withContext(Dispatchers.IO) {
    KdsTimeoutSettingsStore.read(this@readKdsTimeoutSettings)
}
