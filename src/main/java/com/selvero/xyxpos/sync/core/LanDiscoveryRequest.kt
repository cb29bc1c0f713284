/*
 * Carries the sn, shop id and requesting peer of a LAN discovery request, plus an optional
 * credential probe.
 */
package com.selvero.xyxpos.sync.core

import com.selvero.xyxpos.sync.model.SyncPeer

data class LanDiscoveryRequest(
    val sn: String,
    val shopId: Long,
    val requester: SyncPeer,
    val credentialProbe: String? = null,
)
