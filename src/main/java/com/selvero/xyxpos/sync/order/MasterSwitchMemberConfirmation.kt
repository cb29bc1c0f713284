/*
 * Calls confirm with a request context whose execution validation checks that the calling
 * coroutine is still active and that the local leader fence still equals fence.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun masterSwitchMemberConfirmation(
    confirm: suspend (DeviceControlRequestContext) -> Unit,
    background: DeviceControlRequestContext,
    manager: MasterSlaveSyncManager,
    fence: SyncLeaderFenceToken,
) {
    // The caller's context is captured so the lambda checks this coroutine's cancellation,
    // whichever context later runs it.
    val caller = coroutineContext
    confirm(background.withExecutionValidation {
        caller.ensureActive()
        // Any fence other than the given one makes validation throw
        // RoleDataConvergenceObsoleteException.
        if (manager.currentLocalLeaderFenceToken() != fence) {
            throw RoleDataConvergenceObsoleteException("成员确认来源任期已失效 fence=$fence")
        }
    })
}
