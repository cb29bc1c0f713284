/*
 * Reads the attached USB devices from the system UsbManager and decides which of them can take
 * print data. A device counts only if it is not a built-in alias, has an interface with a bulk OUT
 * endpoint, and its converted info passes UsbPrinterIdentification.isPrinter. discover builds a
 * deduplicated, sorted list for display. discoverAutoConfigurable keeps only vendor/product pairs
 * that are unique, and isReady checks permission for one given pair. No state is kept between
 * calls, and every call rereads deviceList.
 */
package com.selvero.xyxpos.core.print.usb

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import com.selvero.xyxpos.core.print.builtin.BuiltInPrinterUsbAlias
import com.selvero.xyxpos.core.print.model.PrinterOutputType

object UsbPrinterDiscovery {
    fun discover(context: Context): List<UsbPrinterDeviceInfo> {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
        // Aliases and devices with no writable interface are dropped before conversion. distinctBy
        // keeps the first device for each vendor/product pair, so two identical printers show as
        // one entry. Missing product names sort as empty strings, which puts them first.
        return usbManager.deviceList.values
            .filterNot(::isBuiltInAlias)
            .filter { findWritableInterface(it) != null }
            .map(::toDeviceInfo)
            .filter(UsbPrinterIdentification::isPrinter)
            .distinctBy { it.vendorId to it.productId }
            .sortedWith(
                compareBy<UsbPrinterDeviceInfo> { it.productName.orEmpty() }
                    .thenBy { it.vendorId }
                    .thenBy { it.productId }
            )
    }

    /**
     * Matches the first attached device with the pair. It returns false when permission is missing
     * and does not request it.
     */
    fun isReady(context: Context, vendorId: Int?, productId: Int?): Boolean {
        if (vendorId == null || productId == null) return false
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
        val device = usbManager.deviceList.values.firstOrNull {
            it.vendorId == vendorId && it.productId == productId
        } ?: return false
        if (isBuiltInAlias(device)) return false
        return usbManager.hasPermission(device) && findWritableInterface(device) != null
    }

    /**
     * Unlike discover, this list is not sorted; groupBy keeps the order of deviceList.
     */
    fun discoverAutoConfigurable(context: Context): List<UsbPrinterDeviceInfo> {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
        // 只输出厂商/型号组合唯一的 USB 打印设备。
        return usbManager.deviceList.values
            .filter(::isLikelyPrinter)
            .groupBy { it.vendorId to it.productId }
            .filterValues { devices -> devices.size == 1 }
            .mapValues { (_, devices) ->
                val device = devices.single()
                val info = toDeviceInfo(device)
                // The IEEE 1284 ID is read over USB only here, when the names alone give UNKNOWN.
                // Otherwise ieee1284DeviceId stays null.
                if (UsbPrinterIdentification.outputType(info.productName, info.manufacturerName) == PrinterOutputType.UNKNOWN) {
                    // 名称无法判断输出类型时，补充读取 IEEE 1284 设备 ID。
                    info.copy(ieee1284DeviceId = UsbPrinterDeviceIdReader.read(usbManager, device))
                } else {
                    info
                }
            }
            .values
            .toList()
    }

    /**
     * Runs the same three checks as discover, for a single device.
     */
    fun isLikelyPrinter(device: UsbDevice): Boolean {
        if (isBuiltInAlias(device)) return false
        if (findWritableInterface(device) == null) return false
        return UsbPrinterIdentification.isPrinter(toDeviceInfo(device))
    }

    /**
     * A printer-class interface wins even if a vendor-specific fallback comes earlier. For
     * example, if interface 0 is vendor-specific with bulk OUT and interface 1 is printer class
     * with bulk OUT, interface 1 is returned. Only the first fallback is kept.
     */
    fun findWritableInterface(device: UsbDevice): UsbInterface? {
        var fallback: UsbInterface? = null
        for (index in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(index)
            if (findWriteEndpoint(usbInterface) == null) continue
            // 打印类接口优先；带写端点的厂商自定义接口作为兜底接口。
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) return usbInterface
            if (fallback == null && isVendorSpecificPrinterCandidate(usbInterface)) fallback = usbInterface
        }
        return fallback
    }

    /**
     * Returns the first bulk endpoint pointing host-to-device. Interrupt endpoints and IN
     * endpoints are skipped.
     */
    fun findWriteEndpoint(usbInterface: UsbInterface): UsbEndpoint? {
        for (index in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(index)
            if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT) {
                return endpoint
            }
        }
        return null
    }

    private fun isVendorSpecificPrinterCandidate(usbInterface: UsbInterface): Boolean {
        if (usbInterface.interfaceClass != UsbConstants.USB_CLASS_VENDOR_SPEC) return false
        // Rejects vendor-specific interfaces whose subclass and protocol both match the ADB
        // constants. Other vendor-specific interfaces still qualify.
        return !(usbInterface.interfaceSubclass == ADB_INTERFACE_SUBCLASS && usbInterface.interfaceProtocol == ADB_INTERFACE_PROTOCOL)
    }

    private fun isBuiltInAlias(device: UsbDevice): Boolean {
        return BuiltInPrinterUsbAlias.matches(device.deviceName, device.vendorId, device.productId)
    }

    private fun toDeviceInfo(device: UsbDevice): UsbPrinterDeviceInfo {
        val productName = device.productNameCompat()
        return UsbPrinterDeviceInfo(
            vendorId = device.vendorId,
            productId = device.productId,
            productName = productName,
            manufacturerName = device.manufacturerNameCompat(),
            rawIdentifier = "usb://${device.vendorId}/${device.productId}/${(productName.orEmpty()).ifBlank { "unknown" }}",
            printerClass = device.deviceClass == UsbConstants.USB_CLASS_PRINTER ||
                (0 until device.interfaceCount).any { index ->
                    device.getInterface(index).interfaceClass == UsbConstants.USB_CLASS_PRINTER
                }
        )
    }

    /**
     * Any exception from reading the name gives null, and so does a blank name.
     */
    @Suppress("DEPRECATION")
    private fun UsbDevice.productNameCompat(): String? =
        runCatching { productName?.takeIf { it.isNotBlank() } }.getOrNull()

    @Suppress("DEPRECATION")
    private fun UsbDevice.manufacturerNameCompat(): String? =
        runCatching { manufacturerName?.takeIf { it.isNotBlank() } }.getOrNull()

    private const val ADB_INTERFACE_SUBCLASS = 0x42
    private const val ADB_INTERFACE_PROTOCOL = 0x01
}
