/*
 * Tracks outstanding USB permission prompts for printers, keyed by shop scope token and device,
 * and resumes auto-registration once a prompt is answered. request stores a Request in a
 * concurrent map and asks UsbManager for permission through a broadcast PendingIntent whose data
 * URI carries the key. UsbPrinterPermissionReceiver passes that broadcast to complete. complete
 * checks that the device, the currently attached device and the current shop scope still match
 * before it marks the entry completed and calls UsbPrinterAutoRegistrar.requestRegistration.
 */
package com.selvero.xyxpos.core.print.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import androidx.core.content.IntentCompat
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

object UsbPrinterPermissionRequests {
    private const val Tag = "UsbPrinterPermission"
    private val requests = ConcurrentHashMap<String, Request>()

    fun request(context: Context, device: UsbDevice, token: ShopDataScopeToken) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return
        // When access is already held, no prompt is shown. An existing entry for this key is
        // marked completed, and no entry is created.
        if (usbManager.hasPermission(device)) {
            requests.computeIfPresent(requestKey(token, device)) { _, request -> request.copy(completed = true) }
            return
        }
        ShopDataScope.requireUnchanged(token)
        // Only entries for the current token survive, so requests from an earlier shop or
        // generation are dropped here.
        requests.entries.removeAll { it.value.token != token }
        val request = Request(
            token = token,
            path = device.deviceName,
            vendorId = device.vendorId,
            productId = device.productId,
        )
        val key = requestKey(token, device)
        // A key that already has an entry, pending or completed, causes no second system prompt.
        if (requests.putIfAbsent(key, request) != null) return
        try {
            ShopDataScope.requireUnchanged(token)
            val intent = Intent(context, UsbPrinterPermissionReceiver::class.java)
                .setData(Uri.parse("usb-printer-defaults://permission/$key"))
            // From Android 12 a PendingIntent must declare its mutability. It is made mutable so
            // the system can add the device and result extras.
            val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            usbManager.requestPermission(
                device,
                PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or mutable,
                ),
            )
            CoreLogger.i(Tag, "USB默认配置请求系统授权 request=$request")
        } catch (error: Exception) {
            // The two-argument remove deletes only this exact entry, and a CancellationException
            // is rethrown after that cleanup.
            requests.remove(key, request)
            if (error is CancellationException) throw error
            CoreLogger.e(Tag, "USB默认配置授权请求失败 request=$request", error)
        }
    }

    fun forget(device: UsbDevice) {
        // This matches on device path across all tokens.
        requests.entries.removeAll { it.value.path == device.deviceName }
    }

    fun isAwaiting(device: UsbDevice, token: ShopDataScopeToken): Boolean =
        requests[requestKey(token, device)]?.completed == false

    fun complete(context: Context, intent: Intent) {
        val key = intent.data?.path?.removePrefix("/") ?: return
        // Keys whose entry was forgotten or dropped by a token change are ignored.
        val request = requests[key] ?: return
        val device = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            ?: return
        if (
            device.deviceName != request.path ||
            device.vendorId != request.vendorId ||
            device.productId != request.productId
        ) {
            return
        }
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return
        // After an unplug and replug the device at this path has a new deviceId, so the check
        // below ignores the late result.
        val currentDevice = usbManager.deviceList[request.path]
        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) &&
            usbManager.hasPermission(device)
        CoreLogger.i(Tag, "USB默认配置系统授权返回 request=$request granted=$granted device=$device current=$currentDevice")
        if (
            currentDevice?.deviceId != device.deviceId ||
            ShopDataScope.captureTokenOrNull() != request.token
        ) {
            return
        }
        // The three-argument replace succeeds only if the entry is still the one read above.
        requests.replace(key, request, request.copy(completed = true))
        UsbPrinterAutoRegistrar.requestRegistration(context)
    }

    // Key format: shopId/generation/deviceId
    private fun requestKey(token: ShopDataScopeToken, device: UsbDevice): String =
        "${token.shopId}/${token.generation}/${device.deviceId}"

    data class Request(
        val token: ShopDataScopeToken,
        val path: String,
        val vendorId: Int,
        val productId: Int,
        val completed: Boolean = false,
    )
}
