/*
 * Returns the navigation device type straight from SettingGeneralSystemInfoProvider, which may be
 * null.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.device.BackendDeviceType

internal fun SettingActivity.readNavigationDeviceType(): BackendDeviceType? =
    SettingGeneralSystemInfoProvider.readDeviceType()
