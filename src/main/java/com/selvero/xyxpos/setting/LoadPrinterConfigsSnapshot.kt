/*
 * Returns the print coordinator's device configurations and runtime statuses together; they come
 * from two separate calls made one after the other.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus

internal fun loadPrinterConfigsSnapshot(): Pair<List<PrinterDeviceConfig>, List<PrinterRuntimeStatus>> {
    val coordinator = CorePrintCoordinatorStore.get()
    return coordinator.getDevices() to coordinator.getRuntimeStatuses()
}
