/*
 * Builds and checks the LAN location a device advertises. localLocation picks one usable IPv4
 * address from the connectivity state, preferring Ethernet, then the reported local IPv4, then the
 * first usable entry. The extras hold sn plus each usable address's transport under the
 * lanTransport prefix, which isEthernet reads back for the location's own address. isUsableAddress
 * is the shared filter.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.core.network.CoreConnectivityState
import com.selvero.xyxpos.core.network.CoreNetworkTransport
import com.selvero.xyxpos.sync.model.SyncDeviceLocation

object LanLocationMetadata {
    private const val TRANSPORT_PREFIX = "lanTransport."

    fun localLocation(
        sn: String,
        port: Int,
        state: CoreConnectivityState,
    ): SyncDeviceLocation {
        // A connected value of false or null empties the list, and then also blocks the
        // localIpv4Address fallback below.
        val usable = state.lanAddresses
            .takeIf { state.connected == true }
            .orEmpty()
            .filter { isUsableAddress(it.address) }
        val endpoint = usable.firstOrNull { it.transport == CoreNetworkTransport.ETHERNET }
            ?: usable.firstOrNull { it.address == state.localIpv4Address }
            ?: usable.firstOrNull()
        // Used only when no lanAddresses entry passes the filter.
        val address = endpoint?.address
            ?: state.localIpv4Address
                .takeIf { state.connected == true }
                ?.takeIf(::isUsableAddress)
                .orEmpty()
        return SyncDeviceLocation(
            address,
            "lan",
            port,
            buildMap {
                put("sn", sn)
                usable.forEach { put(TRANSPORT_PREFIX + it.address, it.transport.name) }
            },
        )
    }

    fun isUsableLocation(location: SyncDeviceLocation): Boolean =
        if (location.channel.equals("lan", ignoreCase = true)) {
            isUsableAddress(location.address)
        } else {
            // Non-lan channels only need a non-blank address.
            location.address.isNotBlank()
        }

    fun isEthernet(location: SyncDeviceLocation): Boolean =
        location.channel.equals("lan", ignoreCase = true) &&
            location.extras[TRANSPORT_PREFIX + location.address] == CoreNetworkTransport.ETHERNET.name

    /**
     * 只接受点分十进制 IPv4 地址，首段须在 1..223 之间且不是 127。
     */
    fun isUsableAddress(address: String): Boolean {
        val parts = address.split('.')
        if (parts.size != 4) return false
        val octets = parts.map { part ->
            if (part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' }) return false
            if (part.length > 1 && part.first() == '0') return false
            part.toIntOrNull()?.takeIf { it in 0..255 } ?: return false
        }
        val first = octets.first()
        return first in 1..223 && first != 127
    }
}
