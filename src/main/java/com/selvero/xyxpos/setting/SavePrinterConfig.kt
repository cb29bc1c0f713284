/*
 * Saves a printer edited in the dialog. The shop token is checked, the dialog state is turned into
 * a device config, and the config is saved. For KDS devices, the auto-print-order flag is then
 * stored.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsPrinterSettingsStore
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState

internal suspend fun SettingActivity.savePrinterConfig(
    printerShopToken: ShopDataScopeToken,
    dialogUiState: PrinterConfigDialogUiState
) {
    ShopDataScope.requireUnchanged(printerShopToken)
    val config = PrinterConfigDialogStateFactory.toDevice(
        context = this,
        dialogUiState = dialogUiState
    )
    // The block repeats the scope check so that saveDevice can recheck the token while saving.
    CorePrintCoordinatorStore.get().saveDevice(config) {
        ShopDataScope.requireUnchanged(printerShopToken)
    }
    // Runs only after saveDevice returns, so a failed device save leaves this flag unchanged.
    if (dialogUiState.isKdsDevice) {
        KdsPrinterSettingsStore.saveAutoPrintOrder(
            context = this,
            enabled = dialogUiState.kdsAutoPrintOrder
        )
    }
}
