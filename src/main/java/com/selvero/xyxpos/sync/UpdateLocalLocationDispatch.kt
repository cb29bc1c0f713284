/*
 * Adapts a MasterSlaveSyncManager to a (SyncMessage) -> Unit by forwarding each message to
 * dispatchIncomingMessage.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.model.SyncMessage

internal class UpdateLocalLocationDispatch(
    private val receiver: MasterSlaveSyncManager
) : (SyncMessage) -> Unit {
    override fun invoke(message: SyncMessage) = receiver.dispatchIncomingMessage(message)
}
