/*
 * Adapts the manager into a message callback that hands each incoming SyncMessage, unchanged, to
 * dispatchIncomingMessage.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.model.SyncMessage

private class AutoInitializeMessageForwarder(
    private val manager: MasterSlaveSyncManager
) : (SyncMessage) -> Unit {
    override fun invoke(message: SyncMessage) {
        manager.dispatchIncomingMessage(message)
    }
}
