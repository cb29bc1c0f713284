/*
 * Starts the ad display screen after the device boots, but only when a saved sync configuration
 * marks this device as the ad display. onReceive checks the broadcast action and then asks
 * isAssignedAdDevice, which reads the local config store. The activity gets FLAG_ACTIVITY_NEW_TASK
 * because a receiver context has no task to launch it into.
 */
package com.selvero.xyxpos.ad.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.ad.ui.AdMainActivity
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore

class AdBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Both the normal and the locked boot broadcasts are accepted, so the screen can start
        // before the user first unlocks.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_LOCKED_BOOT_COMPLETED) {
            return
        }
        if (!isAssignedAdDevice(context)) {
            return
        }
        context.startActivity(
            Intent(context, AdMainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private fun isAssignedAdDevice(context: Context): Boolean {
        val store = SyncLocalConfigStore(context.applicationContext)
        // Without a saved config the device never counts as an ad display, so nothing is launched.
        if (!store.hasSavedConfig()) {
            return false
        }
        val deviceName = context.getString(R.string.core_common_digital_signage)
        return store.load(deviceName).deviceType == SyncDeviceType.AD_DISPLAY
    }
}
