/*
 * Defines how printer device configs and runtime statuses are read, replaced, updated and cleared,
 * with a default validated replace that runs a caller check first.
 */
package com.selvero.xyxpos.core.print.repository

import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus

/**
 * 打印配置仓库接口.
 *
 * <p>{@link #replaceDevicesValidated(List, Function0)} 先执行来源校验，再替换设备列表。
 */
interface PrinterConfigRepository {
    fun getDevices(): List<PrinterDeviceConfig>

    fun getRuntimeStatuses(): List<PrinterRuntimeStatus>

    /** 替换设备列表. */
    fun replaceDevices(devices: List<PrinterDeviceConfig>)

    /** 先执行 validateOrigin 校验，通过后替换设备列表. */
    fun replaceDevicesValidated(
        devices: List<PrinterDeviceConfig>,
        validateOrigin: () -> Unit,
    ) {
        // If validateOrigin throws, replaceDevices is not reached and the exception goes to the
        // caller, leaving the devices unchanged.
        validateOrigin()
        replaceDevices(devices)
    }

    fun replaceRuntimeStatuses(statuses: List<PrinterRuntimeStatus>)

    fun updateRuntimeStatus(status: PrinterRuntimeStatus)

    fun clear()
}
