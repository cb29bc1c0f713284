package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

import kotlin.coroutines.CoroutineContext

/**
 * Holds a coroutine context, a source request, the manager, and the original and proposed fence
 * tokens. It works as a no-argument function that passes all five, unchanged, to validateCommit
 * each time it is invoked, so the commit validation can be given to code that expects a () ->
 * Unit.
 */
private class ValidateCommitStepOne(
    private val commitContext: CoroutineContext,
    private val sourceRequest: DeviceControlRequestContext,
    private val manager: MasterSlaveSyncManager,
    private val originalFence: SyncLeaderFenceToken,
    private val proposed: SyncLeaderFenceToken
) : () -> Unit {
    override fun invoke() {
        validateCommit(
            commitContext = this.commitContext,
            sourceRequest = this.sourceRequest,
            manager = this.manager,
            originalFence = this.originalFence,
            proposed = this.proposed
        )
    }
}
