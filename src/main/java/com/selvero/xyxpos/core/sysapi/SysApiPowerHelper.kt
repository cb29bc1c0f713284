package com.selvero.xyxpos.core.sysapi

import android.content.Context
import android.os.PowerManager
import com.selvero.xyxpos.core.log.CoreLogger

/**
 * Device power control. Rebooting needs the system REBOOT permission, which only a system or
 * platform-signed build holds.
 */
object SysApiPowerHelper {
    private const val TAG = "SysApiPower"

    /** Asks the system to reboot; false when the device refuses it. */
    fun reboot(context: Context): Boolean = try {
        val powerManager = context.getSystemService(PowerManager::class.java)
            ?: error("PowerManager unavailable")
        powerManager.reboot(null)
        true
    } catch (error: Exception) {
        CoreLogger.e(TAG, "reboot refused", error)
        false
    }
}
