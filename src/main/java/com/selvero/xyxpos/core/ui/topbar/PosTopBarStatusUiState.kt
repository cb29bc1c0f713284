/*
 * Immutable status snapshot that a POS top bar renders; because every field is a val, a changed
 * state is a new instance.
 */
package com.selvero.xyxpos.core.ui.topbar

import com.selvero.xyxpos.core.network.CoreNetworkTransport
import com.selvero.xyxpos.core.network.CoreWifiSignalLevel
import com.selvero.xyxpos.core.ui.battery.CoreBatteryState

/**
 * The defaults describe an available bar with no badge, no Wi-Fi or battery reading, and transport
 * NONE.
 */
data class PosTopBarStatusUiState(
    val badgeCount: Int? = null,
    val statusKey: String = "",
    val available: Boolean = true,
    val wifiSignalLevel: CoreWifiSignalLevel? = null,
    val batteryState: CoreBatteryState? = null,
    val networkTransport: CoreNetworkTransport = CoreNetworkTransport.NONE,
)
