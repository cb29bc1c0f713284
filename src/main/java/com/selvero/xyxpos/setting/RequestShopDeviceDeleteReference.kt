/*
 * Function object forwarding a shop device UI state to the held activity's
 * requestShopDeviceDelete.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState

private class RequestShopDeviceDeleteReference(
    private val receiver: SettingActivity
) : (SettingShopDeviceUiState) -> Unit {
    override fun invoke(p1: SettingShopDeviceUiState) {
        receiver.requestShopDeviceDelete(p1)
    }
}
