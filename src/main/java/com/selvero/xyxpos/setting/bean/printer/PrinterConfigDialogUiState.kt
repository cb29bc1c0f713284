/*
 * Holds the immutable state of the add/edit printer dialog: device identity, mode and step,
 * connection choice, selected device key or IP, paper spec, and the front-desk and kitchen scenes
 * with their document rules. The KDS copy count is not stored in its own field. kdsCopies reads it
 * from the kitchen rules, and withKdsCopies writes one clamped count into several rules across
 * both scenes and returns a new state.
 */
package com.selvero.xyxpos.setting.bean.printer

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterSceneType

/**
 * 添加/编辑打印机弹窗 State。
 */
data class PrinterConfigDialogUiState(
    val printerId: Long? = null,
    val isBuiltInDevice: Boolean = false,
    val mode: PrinterConfigDialogMode,
    val step: PrinterConfigDialogStep,
    val outputType: PrinterOutputType,
    val printerName: String,
    val connectionMethod: PrinterConnectionMethodOption,
    /** 选中的 USB 或蓝牙打印机的唯一 key (deviceKey 或 address) */
    val selectedDeviceKey: String? = null,
    val printerIp: String = "", // 兼容以太网和WIFI的IP地址输入
    val paperSpec: PrinterPaperSpecOption,
    val frontDeskScene: PrinterSceneEditorUiState,
    val kitchenScene: PrinterSceneEditorUiState,
    val selectedSceneType: PrinterSceneType = PrinterSceneType.CASHIER,
    val overlay: PrinterConfigDialogOverlay? = null,
    val isKdsDevice: Boolean = false,
    val kdsAutoPrintOrder: Boolean = false,
    /** 添加 USB 打印机时，识别出的设备默认类型 */
    val usbDefaultDeviceType: BackendDeviceType? = null,
) {
    /**
     * 获取 KDS 打印份数（取厨房场景中 KDS_SINGLE_GOODS 规则的份数，限制在 1..9，没有该规则时为 1）
     */
    val kdsCopies: Int
        get() {
            // find takes the first KDS_SINGLE_GOODS rule, so any later duplicates are ignored.
            val rule = kitchenScene.documentRules.find { it.documentType ==PrinterDocumentType.KDS_SINGLE_GOODS}
            // Example: copies 12 reads as 9, and 0 reads as 1. With no matching rule the result is
            // 1.
            return rule?.copies?.coerceIn(1, 9) ?: 1
        }

    /**
     * 设置 KDS 份数，同步到前台场景的 CUSTOMER 规则和厨房场景的 KDS_SINGLE_GOODS / KDS_GOODS_LIST 规则中
     */
    fun withKdsCopies(copies: Int): PrinterConfigDialogUiState {
        val updatedFrontRules = frontDeskScene.documentRules.map { rule ->
            if (rule.documentType ==PrinterDocumentType.CUSTOMER) {
                // Only CUSTOMER rules change. The other front-desk rules keep their own copies.
                rule.copy(copies = copies.coerceIn(1, 9))
            } else rule
        }
        val updatedKitchenRules = kitchenScene.documentRules.map { rule ->
            when (rule.documentType){
                // Both KDS types get the count, but kdsCopies reads only KDS_SINGLE_GOODS. Without
                // that rule, it still returns 1 after this call.
                PrinterDocumentType.KDS_SINGLE_GOODS ,PrinterDocumentType.KDS_GOODS_LIST-> rule.copy(copies = copies.coerceIn(1, 9))
                else -> rule
            }
        }
        // All other fields carry over unchanged.
        return copy(
            frontDeskScene = frontDeskScene.copy(documentRules = updatedFrontRules),
            kitchenScene = kitchenScene.copy(documentRules = updatedKitchenRules),
        )
    }
}
