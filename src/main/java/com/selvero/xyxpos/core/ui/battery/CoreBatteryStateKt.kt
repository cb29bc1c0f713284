/*
 * Keeps a Compose state updated from battery broadcasts and turns each battery intent into a
 * CoreBatteryState. While the composable stays in the composition, a receiver registered on the
 * application context writes every update into remembered state, which triggers recomposition. The
 * receiver is unregistered when the composable leaves the composition.
 */
@file:JvmName("CoreBatteryStateKt")

package com.selvero.xyxpos.core.ui.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext

/** 监听系统电池广播，返回当前电池状态。 */
@Composable
fun rememberCoreBatteryState(): CoreBatteryState {
    val context = LocalContext.current.applicationContext
    // Until the first broadcast arrives, the default state is returned: level 0, not charging,
    // present.
    val state = remember { mutableStateOf(CoreBatteryState()) }

    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                // Power connected and disconnected broadcasts carry no level, so the current
                // sticky battery intent is fetched instead.
                val batteryIntent = intent?.takeIf { it.action == Intent.ACTION_BATTERY_CHANGED }
                    ?: context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                state.value = batteryIntent.toCoreBatteryState()
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        context.registerReceiver(receiver, filter)
        onDispose {
            // runCatching discards any exception thrown by unregistering.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    return state.value
}

private fun Intent?.toCoreBatteryState(): CoreBatteryState {
    if (this == null) return CoreBatteryState()
    val level = getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
    // Scale is forced to at least 1, so a zero or missing scale cannot divide by zero. For
    // example, level 37 with scale 50 gives 74, which is truncated and clamped to 0 to 100.
    val scale = getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
    val status = getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
    return CoreBatteryState(
        level = (level.toDouble() / scale * 100.0).toInt().coerceIn(0, 100),
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING,
        present = getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)
    )
}
