/*
 * Reacts to the system screen-off broadcast by opening the self-service screen page. It does this
 * only when the local runtime device is a self-service terminal and the screen-wake setting is on.
 */
package com.selvero.xyxpos.selforder.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.selforder.data.SelfDeviceSettingsStore

/**
 * 自助机息屏唤醒广播接收器。
 *
 * 系统息屏时会发出 `ACTION_SCREEN_OFF` 广播。仅自助机类型且开启亮屏设置时才会启动亮屏服务页。
 */
class SelfScreenOffReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered here is ignored.
        if (intent.action != Intent.ACTION_SCREEN_OFF) return

        // A missing runtime device gives a null code, which fails the check below and skips the
        // launch.
        val runtimeDeviceType = CoreDeviceRuntimeBridge.peekLocalRuntimeDevice()?.deviceTypeCode
        if (runtimeDeviceType != BackendDeviceType.SELF_SERVICE.value) return
        if (!SelfDeviceSettingsStore.screenWakeEnabled(context)) return

        CoreLogger.i(TAG, "屏幕熄灭广播，启动亮屏服务页")
        val activityIntent = Intent(context, SelfScreenServerActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a receiver's context. SINGLE_TOP reuses
            // the page if it is already on top.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Launch failures are logged and swallowed instead of propagating out of onReceive.
        runCatching {
            context.startActivity(activityIntent)
        }.onFailure { e ->
            CoreLogger.w(TAG, "启动自助机亮屏服务页失败: ${e.message}")
        }
    }

    private companion object {
        private const val TAG = "SelfScreenOffReceiver"
    }
}
