package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.recovery.ReplicaSnapshotDelivery

/**
 * Resolves replay targets for [message]. Unless this device is known not to be the host, persistent
 * relayable messages are also resolved against the targets recorded in the ledger; types covered by
 * replica snapshots are limited to those recorded targets.
 */
internal fun resolveBusinessReplayTargetSns(
    message: BusinessMessage,
    recordedTargets: Set<String>,
    onlinePeers: List<SyncPeer>,
    localIsHost: Boolean?,
): List<String> {
    val directTargets = resolveBusinessMessageTargetSns(
        message = message,
        onlinePeers = onlinePeers,
        knownPeers = emptyList(),
        localIsHost = localIsHost,
    )
    // A device known not to be host, a type without persistent delivery or relay, or an empty
    // ledger uses only the direct online targets.
    if (localIsHost == false ||
        !requiresPersistentDelivery(message.type) ||
        !shouldRelayIncomingBusinessMessage(message.type) ||
        recordedTargets.isEmpty()
    ) {
        return directTargets
    }

    // Types covered by replica snapshots never gain ledger targets. They only keep direct targets
    // already recorded, and an empty overlap sends to no one.
    if (message.type in ReplicaSnapshotDelivery.coveredTypes) {
        return directTargets.filter(recordedTargets::contains)
    }

    // This second pass runs as host with the recorded targets. distinct keeps each sn once when
    // both passes return it.
    return (directTargets + resolveBusinessMessageTargetSns(
        message = message.copy(targetSns = recordedTargets),
        onlinePeers = onlinePeers,
        knownPeers = emptyList(),
        localIsHost = true,
    )).distinct()
}
