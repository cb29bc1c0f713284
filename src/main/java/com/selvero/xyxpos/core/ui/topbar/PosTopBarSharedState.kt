/*
 * Holds what the top bar shows: avatar text, an optional avatar URL and a list of status items,
 * plus a factory for the starting value.
 */
package com.selvero.xyxpos.core.ui.topbar

import com.selvero.xyxpos.core.network.CoreWifiSignalLevel

/**
 * 通用顶部条的共享状态：头像文案、头像 URL 与状态项。
 */
data class PosTopBarSharedState(
    val avatarText: String,
    val avatarUrl: String?,
    val statusItems: List<PosTopBarStatusUiState>
)

/**
 * Starts with avatar text "LP", no URL, and four status items. The power item gets no batteryState
 * argument; if that leaves it null, PosTopBarLiveStatusChip fills it in live. The network item
 * starts disconnected.
 */
internal fun createDefaultState(): PosTopBarSharedState {
    return PosTopBarSharedState(
        avatarText = "LP",
        avatarUrl = null,
        statusItems = listOf(
            PosTopBarStatusUiState(
                statusKey = "approval"
            ),
            PosTopBarStatusUiState(
                statusKey = "server_push"
            ),
            PosTopBarStatusUiState(
                statusKey = "power"
            ),
            PosTopBarStatusUiState(
                statusKey = "network",
                wifiSignalLevel = CoreWifiSignalLevel.DISCONNECTED
            )
        )
    )
}
