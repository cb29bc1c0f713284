package com.selvero.xyxpos.setting.bean.printer

/**
 * 打印设备选择项。
 *
 * 参数含义：
 * - optionKey：列表项 key。
 * - name：主显示名称。
 * - description：辅助描述，帮助用户识别设备。
 * - connectionMethod：设备连接方式。
 * - usbVendorId / usbProductId：USB 连接参数；非 USB 设备为空。
 * - tcpHost：网口连接参数；非网口设备为空。
 * - bluetoothMacAddress：蓝牙连接参数；非蓝牙设备为空。
 * - productName：产品名，可为空。
 * - rawIdentifier：原始识别值，可为空。
 */
data class PrinterDeviceOption(
    val optionKey: String,
    val name: String,
    val description: String,
    val connectionMethod: PrinterConnectionMethodOption,
    val usbVendorId: Int? = null,
    val usbProductId: Int? = null,
    val tcpHost: String? = null,
    val bluetoothMacAddress: String? = null,
    val productName: String? = null,
    val rawIdentifier: String? = null,
)
