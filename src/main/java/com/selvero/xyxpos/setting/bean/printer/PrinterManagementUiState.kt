package com.selvero.xyxpos.setting.bean.printer

import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig

/**
 * 打印管理页 UI 状态。
 *
 * 参数含义：
 * - devices：已保存的打印设备配置列表。
 * - loading：是否正在读取配置，默认为 true。
 * - loadFailed：配置读取是否失败。
 */
data class PrinterManagementUiState(
    val devices: List<PrinterDeviceConfig> = emptyList(),
    val loading: Boolean = true,
    val loadFailed: Boolean = false,
)
