/*
 * Chooses where an order sync goes and whether a prepared send may still go out. The coordinator
 * sends to every persisted, discovered and known peer except itself. Any other device sends only
 * to the coordinator.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

object OrderSyncRoutePolicy {
    fun targets(
        localSn: String,
        coordinatorSn: String,
        persistedTargets: Set<String>,
        discoveredTargets: Set<String>,
        knownTargets: Set<String> = emptySet()
    ): Set<String> {
        require(localSn.isNotBlank() && coordinatorSn.isNotBlank())
        if (localSn == coordinatorSn) {
            return (persistedTargets + discoveredTargets + knownTargets) - localSn
        }
        return setOf(coordinatorSn)
    }

    fun canSend(
        prepared: SyncLeaderFenceToken,
        current: SyncLeaderFenceToken?,
        localSn: String,
        targetSn: String
    ): Boolean {
        // A send passes only if the fence is unchanged, the target is another device and one end
        // is the fenced leader. For example, B sending to leader A passes, but B sending to C
        // fails.
        return prepared == current && targetSn != localSn && (localSn == prepared.leaderSn || targetSn == prepared.leaderSn)
    }
}
