/*
 * Sends to each peer in list order. Every peer's sn is a target, and it is split into success when
 * send returned true and failed otherwise.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import com.selvero.xyxpos.sync.model.SyncPeer
import java.util.concurrent.CancellationException

/** 逐个向对端发送；单个对端失败只回调记录，不影响其余对端。 */
internal fun dispatchIndependentMasterDataPeers(
    peers: List<SyncPeer>,
    validate: () -> Unit,
    send: (SyncPeer) -> Boolean,
    failed: (SyncPeer, Exception) -> Unit,
): BusinessMessageDispatchResult {
    val confirmed = peers.mapNotNull { peer ->
        try {
            validate()
            val accepted = send(peer)
            validate()
            peer.profile.sn.takeIf { accepted }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed(peer, error)
            // If validate itself threw, that first counts as this peer's failure, then throws
            // again here and ends the loop.
            validate()
            null
        }
    }
    val participants = peers.map { peer -> peer.profile.sn }
    val confirmedSet = confirmed.toSet()
    // For peers a, b, c with b refusing, the result is success [a, c] and failed [b].
    return BusinessMessageDispatchResult(
        messageId = "",
        targetSns = participants,
        successSns = confirmed,
        failedSns = participants.filter { sn -> sn !in confirmedSet },
    )
}
