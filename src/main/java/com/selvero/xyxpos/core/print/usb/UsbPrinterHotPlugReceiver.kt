/*
 * Handles USB attach and detach broadcasts. On detach it removes the device from pending
 * permission requests and from the setup queue, which is keyed by device name. On attach it asks
 * UsbPrinterAutoRegistrar for registration, but only if the discovery printer check passes.
 * Intents with other actions, or with no device extra, are ignored.
 */
package com.selvero.xyxpos.core.print.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import androidx.core.content.IntentCompat

import com.selvero.xyxpos.core.log.CoreLogger

/** USB 设备插入和断开广播。 */
class UsbPrinterHotPlugReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != UsbManager.ACTION_USB_DEVICE_ATTACHED && intent.action != UsbManager.ACTION_USB_DEVICE_DETACHED) return
        val device = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java) ?: return
        // Detach cleanup runs before the printer check, so records are cleared even for devices
        // that no longer pass it.
        if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
            // 设备断开后清理授权请求和设置队列中的记录。
            UsbPrinterPermissionRequests.forget(device)
            UsbPrinterSetupRequests.queue.forget(device.deviceName)
            return
        }
        if (!UsbPrinterDiscovery.isLikelyPrinter(device)) return
        CoreLogger.i(TAG, "检测到 USB 打印机插入: vendor=${device.vendorId} product=${device.productId}")
        UsbPrinterAutoRegistrar.requestRegistration(context)
    }

    private companion object {
        const val TAG = "UsbPrinterHotPlugReceiver"
    }
}
