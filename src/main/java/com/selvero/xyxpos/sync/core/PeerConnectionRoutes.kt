/*
 * Keeps, per peer sn, a capped list of LAN locations seen in scans, plus the address most recently
 * reported as connected. observe adds routes, connected sets the preferred address, and locations
 * returns candidates on the peer's current channel, ranked Ethernet first and then the preferred
 * address, falling back to the peer's own advertised location. Every public method is synchronized
 * on the instance, so all of them share the peers map safely.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncDeviceProfile
import com.selvero.xyxpos.sync.model.SyncPeer

/**
 * A peer keeps its Ethernet and Wi-Fi dial addresses across LAN scans while it
 * remains within the same business/device identity. An identity change
 * discards all cached routes; locations that are not usable LAN locations are
 * not recorded.
 */
internal class PeerConnectionRoutes {
    /**
     * Two profiles match only if shop, sn, masterSinceMillis, HMAC key id and protocol version are
     * all equal; any difference makes the cached routes unusable.
     */
    private data class Identity(
        val shop: Long,
        val sn: String,
        val term: Long,
        val key: String,
        val protocol: Int
    ) {
        constructor(profile: SyncDeviceProfile) : this(
            profile.shopId,
            profile.sn,
            profile.masterSinceMillis,
            profile.businessHmacKeyId,
            profile.businessProtocolVersion
        )
    }

    private data class Routes(
        val identity: Identity,
        val locations: MutableList<SyncDeviceLocation>,
        var preferred: String
    )

    /**
     * Keyed by profile.sn; an entry with a stale identity is replaced by observe and ignored by
     * locations, contains and connected.
     */
    private val peers = mutableMapOf<String, Routes>()

    @Synchronized
    fun observe(peer: SyncPeer) {
        /**
         * Profiles with a blank sn or a non-positive shopId are never cached, nor are unusable
         * locations.
         */
        if (peer.profile.sn.isBlank() || peer.profile.shopId <= 0 ||
            !LanLocationMetadata.isUsableLocation(peer.location)
        ) {
            return
        }
        val identity = Identity(peer.profile)
        /**
         * A fresh entry starts with the observed address as preferred, so that first address is
         * protected from eviction until connected or rediscover changes it.
         */
        val routes = peers[peer.profile.sn]
            ?.takeIf { it.identity == identity }
            ?: Routes(identity, mutableListOf(), peer.location.address)
            .also { peers[peer.profile.sn] = it }

        // Keep exactly one route per address and channel, ordered from oldest
        // to newest. A rediscovered route moves to the newest position. When
        // the cap is exceeded, the oldest route that is not the preferred
        // address is dropped.
        routes.locations.removeAll { it.sameAddress(peer.location) }
        routes.locations += peer.location
        /**
         * Example with cap 4: locations [A,B,C,D] with preferred A, then observe E gives
         * [A,B,C,D,E]; B is the first non-preferred entry, leaving [A,C,D,E].
         */
        while (routes.locations.size > MAX_ROUTES_PER_PEER) {
            val remove = routes.locations.indexOfFirst {
                it.address != routes.preferred
            }.coerceAtLeast(0)
            routes.locations.removeAt(remove)
        }
    }

    @Synchronized
    fun locations(peer: SyncPeer): List<SyncDeviceLocation> {
        // asReversed makes the list newest first; sortedWith is stable, so the newest route stays
        // first within each rank.
        val cached = peers[peer.profile.sn]
            ?.takeIf { it.identity == Identity(peer.profile) }
            ?.locations
            ?.asReversed()
            ?.filter {
                it.channel.equals(peer.location.channel, ignoreCase = true) &&
                    LanLocationMetadata.isUsableLocation(it)
            }
            ?.sortedWith(
                compareBy<SyncDeviceLocation> {
                    if (LanLocationMetadata.isEthernet(it)) 0 else 1
                }.thenBy {
                    if (it.address == peers[peer.profile.sn]?.preferred) 0 else 1
                }
            )
        // With no matching cache or no usable cached routes, the result is the peer's own location
        // if usable, otherwise empty.
        return cached?.takeIf { it.isNotEmpty() }
            ?: listOf(peer.location).filter(LanLocationMetadata::isUsableLocation)
    }

    @Synchronized
    fun contains(peer: SyncPeer, address: String): Boolean =
        peers[peer.profile.sn]?.takeIf { it.identity == Identity(peer.profile) }
            ?.locations
            ?.any {
                it.address == address &&
                    it.channel.equals(peer.location.channel, ignoreCase = true) &&
                    LanLocationMetadata.isUsableLocation(it)
            } == true

    @Synchronized
    fun connected(peer: SyncPeer, address: String) {
        val routes = peers[peer.profile.sn] ?: return
        // Unlike locations and contains, the channel is not checked here; an address not already
        // cached leaves preferred unchanged.
        if (routes.identity == Identity(peer.profile) &&
            routes.locations.any {
                it.address == address && LanLocationMetadata.isUsableLocation(it)
            }
        ) {
            routes.preferred = address
        }
    }

    @Synchronized
    fun rediscover(sn: String) {
        // Clears the preferred address but keeps the cached locations; connected can set it again.
        peers[sn]?.preferred = ""
    }

    @Synchronized
    fun remove(sn: String) {
        peers.remove(sn)
    }

    @Synchronized
    fun clear() = peers.clear()

    /**
     * Addresses must match exactly; channels match ignoring case.
     */
    private fun SyncDeviceLocation.sameAddress(other: SyncDeviceLocation): Boolean =
        address == other.address && channel.equals(other.channel, ignoreCase = true)

    private companion object {
        const val MAX_ROUTES_PER_PEER = 4
    }
}
