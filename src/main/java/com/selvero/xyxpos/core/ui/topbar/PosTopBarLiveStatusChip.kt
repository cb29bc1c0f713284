/*
 * Wraps PosTopBarStatusChip. It adds a live battery reading to a power item that has none, and
 * turns taps into a StatusClick action.
 */
package com.selvero.xyxpos.core.ui.topbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.selvero.xyxpos.core.ui.battery.rememberCoreBatteryState

@Composable
fun PosTopBarLiveStatusChip(
    item: PosTopBarStatusUiState,
    onAction: (PosTopBarAction) -> Unit,
    compact: Boolean = false
) {
    // 电源状态项未携带电量时，使用实时电池状态补齐
    val liveItem = if (item.statusKey == "power" && item.batteryState == null) {
        item.copy(batteryState = rememberCoreBatteryState())
    } else {
        item
    }
    // The remember is keyed on liveItem and onAction, so the click sends the item that was drawn,
    // including any live battery state.
    val onClick = remember(liveItem, onAction) {
        { onAction(PosTopBarAction.StatusClick(liveItem)) }
    }
    PosTopBarStatusChip(
        item = liveItem,
        onClick = onClick,
        compact = compact
    )
}
