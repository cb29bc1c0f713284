/*
 * Maps a tapped status item to feedback. Power, master-link and server-push keys give a message,
 * the network key opens settings, and any other key gives null. A message is marked as a warning
 * when its item is unavailable or the battery is low.
 */
package com.selvero.xyxpos.core.ui.topbar

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.battery.CoreBatteryState

fun resolvePosTopBarStatusFeedback(item: PosTopBarStatusUiState): PosTopBarStatusFeedback? {
    return when (item.statusKey) {
        PosTopBarSharedStateStore.POWER_STATUS_KEY -> item.batteryState.toBatteryFeedback()

        PosTopBarSharedStateStore.MASTER_LINK_STATUS_KEY -> PosTopBarStatusFeedback.Message(
            textResId = if (item.available) {
                R.string.core_top_bar_master_connected
            } else {
                R.string.core_top_bar_master_disconnected
            },
            warning = !item.available
        )

        PosTopBarSharedStateStore.NETWORK_STATUS_KEY -> {
            PosTopBarStatusFeedback.OpenNetworkSettings
        }

        PosTopBarSharedStateStore.SERVER_PUSH_STATUS_KEY -> PosTopBarStatusFeedback.Message(
            textResId = if (item.available) {
                R.string.core_top_bar_server_connected
            } else {
                R.string.core_top_bar_server_disconnected
            },
            warning = !item.available
        )

        else -> null
    }
}

private fun CoreBatteryState?.toBatteryFeedback(): PosTopBarStatusFeedback.Message {
    // A null battery state is treated as a default-constructed one, so a power item always gets a
    // message.
    val state = this ?: CoreBatteryState()
    return when {
        !state.present -> PosTopBarStatusFeedback.Message(
            textResId = R.string.core_top_bar_external_power
        )

        // Charging is checked before the level, so a charging battery at 10 gives no warning.
        // Otherwise a level below 20 warns: 19 warns and 20 does not.
        state.charging -> PosTopBarStatusFeedback.Message(
            textResId = R.string.core_top_bar_battery_charging,
            formatArgs = listOf(state.level)
        )

        else -> PosTopBarStatusFeedback.Message(
            textResId = R.string.core_top_bar_battery_level,
            formatArgs = listOf(state.level),
            warning = state.level < 20
        )
    }
}
