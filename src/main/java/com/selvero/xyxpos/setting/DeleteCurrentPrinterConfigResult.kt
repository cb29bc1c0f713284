/*
 * Removes a printer device from the shared print coordinator, passing a lambda that requires the
 * shop data scope to be unchanged from the given token.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore

internal fun deleteCurrentPrinterConfigResult(
    deviceId: Long,
    printerShopToken: ShopDataScopeToken
) {
    val coordinator = CorePrintCoordinatorStore.get()
    coordinator.removeDevice(deviceId) {
        ShopDataScope.requireUnchanged(printerShopToken)
    }
}
