/*
 * Immutable record of one USB printer candidate, produced by UsbPrinterDiscovery from an attached
 * UsbDevice.
 */
package com.selvero.xyxpos.core.print.usb

data class UsbPrinterDeviceInfo(
    val vendorId: Int,
    val productId: Int,
    val productName: String?,
    val manufacturerName: String?,
    val rawIdentifier: String,
    val printerClass: Boolean = false,
    val ieee1284DeviceId: String? = null
)
