/*
 * Hands the USB permission broadcast to UsbPrinterPermissionRequests.complete with the application
 * context, logging rather than rethrowing any exception it raises.
 */
package com.selvero.xyxpos.core.print.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.core.log.CoreLogger

class UsbPrinterPermissionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            UsbPrinterPermissionRequests.complete(context.applicationContext, intent)
        } catch (error: Exception) {
            CoreLogger.e("UsbPrinterPermission", "USB授权回调处理失败 intent=$intent", error)
        }
    }
}
