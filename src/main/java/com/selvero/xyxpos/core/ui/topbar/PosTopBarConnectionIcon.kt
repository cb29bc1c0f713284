/*
 * Maps a top-bar status entry to its drawable resource, or to null for unknown keys. server_push
 * and master_link pick online or offline art from available. For network, ethernet art is used
 * when the transport is ETHERNET, and otherwise wifi art graded by signal level.
 */
package com.selvero.xyxpos.core.ui.topbar

import androidx.annotation.DrawableRes
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.network.CoreNetworkTransport
import com.selvero.xyxpos.core.network.CoreWifiSignalLevel

@DrawableRes
internal fun PosTopBarStatusUiState.connectionIconResource(): Int? {
    return when (statusKey) {
        "server_push" -> if (available) {
            R.drawable.core_ic_cloud_online
        } else {
            R.drawable.core_ic_cloud_offline
        }

        "master_link" -> if (available) {
            R.drawable.core_ic_master_link_online
        } else {
            R.drawable.core_ic_master_link_offline
        }

        "network" -> {
            // On the ethernet branch only available matters, and wifiSignalLevel is ignored.
            if (networkTransport == CoreNetworkTransport.ETHERNET) {
                if (available) {
                    R.drawable.core_ic_ethernet_online
                } else {
                    R.drawable.core_ic_ethernet_offline
                }
            } else if (!available) {
                // An unavailable non-ethernet network shows disconnected whatever signal level is
                // stored.
                R.drawable.core_ic_wifi_disconnected
            } else {
                when (wifiSignalLevel) {
                    // A network marked available but with no level, or DISCONNECTED, is still
                    // drawn as disconnected.
                    null,
                    CoreWifiSignalLevel.DISCONNECTED -> R.drawable.core_ic_wifi_disconnected

                    CoreWifiSignalLevel.VERY_WEAK -> R.drawable.core_ic_wifi_signal_very_weak
                    CoreWifiSignalLevel.WEAK -> R.drawable.core_ic_wifi_signal_weak
                    CoreWifiSignalLevel.GOOD -> R.drawable.core_ic_wifi_signal_good
                    CoreWifiSignalLevel.STRONG -> R.drawable.core_ic_wifi_signal_strong
                    // UNKNOWN counts as connected and uses the generic connected icon, which
                    // carries no strength grade.
                    CoreWifiSignalLevel.UNKNOWN -> R.drawable.core_ic_wifi_connected
                }
            }
        }

        else -> null
    }
}
