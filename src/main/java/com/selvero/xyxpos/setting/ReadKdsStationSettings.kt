/*
 * Reads the KDS station settings from their store on the IO dispatcher, passing the activity
 * itself to the store.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingActivity.readKdsStationSettings(): KdsStationSettings = withContext(Dispatchers.IO) {
    KdsStationSettingsStore.read(this@readKdsStationSettings)
}
