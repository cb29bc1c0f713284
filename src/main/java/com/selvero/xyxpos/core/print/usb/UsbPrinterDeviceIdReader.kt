/*
 * Reads the device ID string from a USB printer with the printer-class GET_DEVICE_ID control
 * request. read requires permission and looks for a printer-class interface that has a write
 * endpoint. It opens the device, fetches the 2-byte length header, then requests the full reply
 * sized to that length and hands it to decode. The connection is closed in finally, and failures
 * other than cancellation are logged and give null.
 */
package com.selvero.xyxpos.core.print.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager

import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

internal object UsbPrinterDeviceIdReader {
    private const val TAG = "UsbPrinterIdentity"

    /**
     * The first printer-class interface that has a write endpoint decides the result. return
     * inside the inline forEach exits read, so later interfaces are never tried, even when this
     * one yields null.
     */
    fun read(manager: UsbManager, device: UsbDevice): String? {
        if (!manager.hasPermission(device)) return null
        (0 until device.configurationCount).forEach { configurationIndex ->
            val configuration = device.getConfiguration(configurationIndex)
            (0 until configuration.interfaceCount).forEach { index ->
                val iface = configuration.getInterface(index)
                // return@forEach only skips to the next interface.
                if (iface.interfaceClass != UsbConstants.USB_CLASS_PRINTER) return@forEach
                if (UsbPrinterDiscovery.findWriteEndpoint(iface) == null) return@forEach
                return try {
                    val connection = manager.openDevice(device) ?: return null
                    try {
                        // The interface number goes in the high byte and the alternate setting in
                        // the low byte. For example, interface 1 with alternate 0 gives 256.
                        // queryDeviceId passes this as the transfer's index, while the
                        // configuration index goes in its value argument.
                        val value = (iface.id shl 8) or iface.alternateSetting
                        val header = ByteArray(2)
                        val headerRead = connection.queryDeviceId(
                            configurationIndex,
                            value,
                            device,
                            header,
                        )
                        // The header read must return exactly two bytes. A short or negative
                        // length ends the read with null.
                        if (headerRead != header.size) return null
                        // Big-endian length that counts the two header bytes themselves. For
                        // example, 0x00 0x2A gives 42, meaning 40 bytes of text.
                        val declaredLength = ((header[0].toInt() and 0xff) shl 8) or
                            (header[1].toInt() and 0xff)
                        if (declaredLength <= header.size) return null
                        // The reply is sized to the declared length, at most 65535 bytes.
                        val response = ByteArray(declaredLength)
                        val actualLength = connection.queryDeviceId(
                            configurationIndex,
                            value,
                            device,
                            response,
                        )
                        // decode rechecks the declared length against the bytes actually received.
                        val decoded = decode(response, actualLength)
                        CoreLogger.i(
                            TAG,
                            "USB标准身份 device=${device.deviceName} deviceId=$decoded",
                        )
                        decoded
                    } finally {
                        connection.close()
                    }
                } catch (error: Exception) {
                    // Rethrowing keeps coroutine cancellation propagating, since
                    // kotlin.coroutines' CancellationException is this same class.
                    if (error is CancellationException) throw error
                    CoreLogger.e(TAG, "USB标准身份读取失败 device=$device", error)
                    null
                }
            }
        }
        return null
    }

    /**
     * Issues one control transfer with a 250 ms timeout and returns controlTransfer's result,
     * which is negative on failure. The logged hex range is clamped to 0..buffer.size, so a
     * failure logs no bytes.
     */
    private fun UsbDeviceConnection.queryDeviceId(
        configurationIndex: Int,
        interfaceAndAlternate: Int,
        device: UsbDevice,
        buffer: ByteArray,
    ): Int {
        val length = controlTransfer(
            // Class-specific, device-to-host, interface recipient (printer GET_DEVICE_ID).
            0xA1,
            0,
            configurationIndex,
            interfaceAndAlternate,
            buffer,
            buffer.size,
            250,
        )
        CoreLogger.i(
            TAG,
            "GET_DEVICE_ID device=${device.deviceName} vid=${device.vendorId} pid=${device.productId} " +
                "config=$configurationIndex interface=$interfaceAndAlternate requested=${buffer.size} " +
                "received=$length raw=${buffer.toHexString(0, length.coerceIn(0, buffer.size))}",
        )
        return length
    }

    /**
     * Rejects a received count below 2 or beyond the buffer, and a declared length of 2 or less or
     * above the received count. For example, bytes 00 05 41 42 00 with received 5 copy indices
     * 2..4 and give "AB" after the NUL is trimmed. Bytes past the declared length are ignored.
     */
    internal fun decode(bytes: ByteArray, received: Int): String? {
        if (received < 2 || received > bytes.size) return null
        val declaredLength = ((bytes[0].toInt() and 0xff) shl 8) or
            (bytes[1].toInt() and 0xff)
        if (declaredLength <= 2 || declaredLength > received) return null
        return String(
            bytes.copyOfRange(2, declaredLength),
            Charsets.US_ASCII,
        ).trimEnd('\u0000')
    }

}
