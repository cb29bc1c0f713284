/*
 * Builds a printer device from the config dialog state, saves it, then queues a test page on that
 * device, checking the shop scope token first and passing that same check into the save.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState

internal suspend fun savePrinterAndPrintTestPage(
    settingActivity: SettingActivity,
    printerShopToken: ShopDataScopeToken,
    dialogUiState: PrinterConfigDialogUiState,
) {
    ShopDataScope.requireUnchanged(printerShopToken)
    val device = PrinterConfigDialogStateFactory.toDevice(settingActivity, dialogUiState)
    CorePrintCoordinatorStore.get()
        .saveDevice(
            device,
            { ShopDataScope.requireUnchanged(printerShopToken) },
        )
    // A false result from queuing becomes an exception with a localized message, and the save
    // above is not undone.
    if (!CorePrintCoordinatorStore.get().printTestPage(device.id)) {
        throw IllegalStateException(
            settingActivity.getString(com.selvero.xyxpos.core.R.string.core_common_test_print_not_queued),
        )
    }
}
