/*
 * Function object that forwards each SettingDeviceTypeSwitchResult to the held activity's
 * handleShopDeviceTypeSwitched, usable wherever that function type is expected.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingDeviceTypeSwitchResult

private class HandleShopDeviceTypeSwitchedReference(
    private val receiver: SettingActivity
) : (SettingDeviceTypeSwitchResult) -> Unit {
    override fun invoke(p1: SettingDeviceTypeSwitchResult) {
        receiver.handleShopDeviceTypeSwitched(p1)
    }
}
