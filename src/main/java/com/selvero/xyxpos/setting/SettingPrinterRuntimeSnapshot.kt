/*
 * Pairs a shop id with the printer configs and runtime statuses captured together for that shop.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus

internal data class SettingPrinterRuntimeSnapshot(
    val shopId: Long,
    val devices: List<PrinterDeviceConfig>,
    val runtimeStatuses: List<PrinterRuntimeStatus>
)
