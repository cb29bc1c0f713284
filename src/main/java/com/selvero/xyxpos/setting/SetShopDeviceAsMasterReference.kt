/*
 * Function object forwarding a shop device UI state to the activity's setShopDeviceAsMaster,
 * adding nothing else.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState

private class SetShopDeviceAsMasterReference(
    private val receiver: SettingActivity
) : (SettingShopDeviceUiState) -> Unit {
    override fun invoke(p1: SettingShopDeviceUiState) {
        receiver.setShopDeviceAsMaster(p1)
    }
}
