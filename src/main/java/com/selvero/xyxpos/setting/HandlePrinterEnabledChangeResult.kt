/*
 * Sets a printer device's enabled flag through the shared print coordinator, keyed by the card's
 * deviceId.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState

internal fun handlePrinterEnabledChangeResult(
    device: SettingDeviceCardUiState,
    enabled: Boolean,
    printerShopToken: ShopDataScopeToken
) {
    val coordinator = CorePrintCoordinatorStore.get()
    // The lambda gives the coordinator a shop scope check tied to printerShopToken; when it runs
    // is up to the coordinator.
    coordinator.updateDeviceEnabled(device.deviceId, enabled) {
        ShopDataScope.requireUnchanged(printerShopToken)
    }
}
