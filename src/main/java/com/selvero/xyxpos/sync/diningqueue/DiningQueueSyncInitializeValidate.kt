/*
 * Wraps one handleValidate call with its provider, manager, fence and message as a no-argument
 * function that can be passed along and invoked later.
 */
package com.selvero.xyxpos.sync.diningqueue

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

private class DiningQueueSyncInitializeValidate(
    private val provider: () -> MasterSlaveSyncManager,
    private val manager: MasterSlaveSyncManager,
    private val fence: SyncLeaderFenceToken,
    private val message: BusinessMessage
) : () -> Unit {
    override fun invoke() = handleValidate(provider, manager, fence, message)
}
