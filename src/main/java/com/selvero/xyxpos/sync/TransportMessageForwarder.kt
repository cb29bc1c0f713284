/*
 * Message callback that forwards every received SyncMessage directly to the manager's
 * dispatchIncomingMessage.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.model.SyncMessage

private class TransportMessageForwarder(
    private val manager: MasterSlaveSyncManager
) : (SyncMessage) -> Unit {
    override fun invoke(message: SyncMessage) {
        manager.dispatchIncomingMessage(message)
    }
}
