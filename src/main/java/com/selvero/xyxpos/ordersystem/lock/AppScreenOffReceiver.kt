/*
 * Locks the app when the display turns off. On a screen-off broadcast with the lock store enabled,
 * it reads the local runtime device and launches the lock unless that device is a self-service
 * terminal.
 */
package com.selvero.xyxpos.ordersystem.lock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.screenlock.AppScreenLockStore

class AppScreenOffReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_SCREEN_OFF) return
        // Checked before the device lookup, so a disabled lock never touches the device bridge.
        if (!AppScreenLockStore.isEnabled()) return

        // Only lock when the local device type is known and is not a self-service terminal.
        val runtimeDevice = CoreDeviceRuntimeBridge.peekLocalRuntimeDevice() ?: return
        val deviceTypeCode = runtimeDevice.deviceTypeCode ?: return
        val isSelfServiceTerminal = deviceTypeCode == BackendDeviceType.SELF_SERVICE.value
        if (!isSelfServiceTerminal) {
            AppScreenLockLauncher.lockNow(context.applicationContext)
        }
    }
}
