/*
 * Holds one printer snapshot shared across threads, tagged with the shop it was built for. Readers
 * get it back only while that shop is still the selected one.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus

internal object SettingPrinterRuntimeCache {

    @Volatile
    private var cachedSnapshot: SettingPrinterRuntimeSnapshot? = null

    // Only hands out the snapshot when it belongs to the currently selected shop.
    fun peek(): SettingPrinterRuntimeSnapshot? {
        val currentShopId = ShopDataScope.currentShopIdOrNull() ?: return null
        return cachedSnapshot?.takeIf { it.shopId == currentShopId }
    }

    /**
     * The default shop id is read at call time, so a call without it records whichever shop is
     * current at that moment.
     */
    fun update(
        devices: List<PrinterDeviceConfig>,
        runtimeStatuses: List<PrinterRuntimeStatus>,
        expectedShopId: Long = ShopDataScope.requireCurrentShopId()
    ) {
        // Skips the write unless ShopDataScope still contains the given shop, leaving the previous
        // snapshot in place.
        if (!ShopDataScope.contains(expectedShopId)) return
        cachedSnapshot = SettingPrinterRuntimeSnapshot(
            shopId = expectedShopId,
            devices = devices,
            runtimeStatuses = runtimeStatuses
        )
    }
}
