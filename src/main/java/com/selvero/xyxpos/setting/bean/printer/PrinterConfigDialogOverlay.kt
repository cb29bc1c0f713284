/*
 * A closed set of overlays for the printer dialog. The object cases carry no data, while document
 * rules and print policy each carry the scene type they apply to.
 */
package com.selvero.xyxpos.setting.bean.printer

import com.selvero.xyxpos.core.print.model.PrinterSceneType

// 打印机配置弹窗上可以打开的浮层。
sealed interface PrinterConfigDialogOverlay {
    object ConnectionMethod : PrinterConfigDialogOverlay

    object DeviceChooser : PrinterConfigDialogOverlay

    data class DocumentRules(
        val sceneType: PrinterSceneType
    ) : PrinterConfigDialogOverlay

    data class PrintPolicy(
        val sceneType: PrinterSceneType
    ) : PrinterConfigDialogOverlay

    object KitchenConfig : PrinterConfigDialogOverlay

    object KdsPrintActions : PrinterConfigDialogOverlay
}
