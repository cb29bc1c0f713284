package com.selvero.xyxpos.sync.core

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

fun readLocalBroadcastTargets(): List<InetAddress> {
    return Collections.list(NetworkInterface.getNetworkInterfaces())
        .asSequence()
        .filter { networkInterface ->
            networkInterface.isUp && !networkInterface.isLoopback
        }
        .flatMap { networkInterface ->
            networkInterface.interfaceAddresses.asSequence()
        }
        .mapNotNull { interfaceAddress ->
            interfaceAddress.broadcast as? Inet4Address
        }
        .distinctBy { broadcastAddress ->
            broadcastAddress.hostAddress
        }
        .toList()
}

fun resolveLocalSubnetProbeTargets(localAddress: String): List<InetAddress> {
    val local = runCatching { InetAddress.getByName(localAddress) }.getOrNull() as? Inet4Address
        ?: return emptyList()
    val iface = Collections.list(NetworkInterface.getNetworkInterfaces())
        .firstOrNull { iface ->
            iface.isUp && !iface.isLoopback &&
                Collections.list(iface.inetAddresses).contains(local)
        }
        ?: return emptyList()
    return iface.interfaceAddresses
        .firstOrNull { it.address == local }
        ?.let { address ->
            resolveSubnetProbeTargets(local.address, address.networkPrefixLength.toInt())
                .map(InetAddress::getByAddress)
        }
        ?: emptyList()
}

fun resolveSubnetProbeTargets(local: ByteArray, prefix: Int): List<ByteArray> {
    if (local.size != 4 || prefix !in 1..30) return emptyList()

    val address = local.fold(0L) { value, next ->
        (value shl 8) or (next.toLong() and 0xFF)
    }
    // Wider subnets are narrowed to the local /24 to keep the probe list small.
    val mask = 0xFFFF_FFFFL shl (32 - prefix.coerceAtLeast(24)) and 0xFFFF_FFFFL
    val first = address and mask
    val last = first or (mask.inv() and 0xFFFF_FFFFL)

    return ((first + 1)..<last)
        .asSequence()
        .filter { it != address }
        .map { value ->
            byteArrayOf(
                (value shr 24).toByte(),
                (value shr 16).toByte(),
                (value shr 8).toByte(),
                value.toByte()
            )
        }
        .toList()
}

fun resolveKnownLanDiscoveryAddress(value: String): String? {
    val address = value.substringBefore(':').trim()
    return address.takeIf(LanLocationMetadata::isUsableAddress)
}

fun resolveLanPeerAddress(reportedAddress: String, packetAddress: String): String =
    packetAddress.trim().takeIf(LanLocationMetadata::isUsableAddress)
        ?: reportedAddress.trim().takeIf(LanLocationMetadata::isUsableAddress)
        ?: ""
