/*
 * Only on the device section, merges the unbind-store and device-directory revision flows, and
 * each emission triggers refreshShopDevices; for other sections it returns at once.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.coroutine.collectLatestIsolated
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.setting.bean.SettingSection
import kotlinx.coroutines.flow.merge

internal suspend fun SettingActivity.observeDeviceRevisions(section: SettingSection) {
    if (section != SettingSection.DEVICE) return
    merge(
        CoreDeviceUnbindStore.revision,
        CoreDeviceDirectory.revision
    ).collectLatestIsolated {
        refreshShopDevices()
    }
}
