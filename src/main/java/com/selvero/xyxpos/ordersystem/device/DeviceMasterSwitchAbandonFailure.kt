/*
 * Suspend callback that abandons the first master switch for a control request, using the fence
 * token found in a shared mutable holder.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import kotlinx.coroutines.CoroutineScope

import kotlin.jvm.internal.Ref

internal class DeviceMasterSwitchAbandonFailure(
    private val proposal: Ref.ObjectRef<SyncLeaderFenceToken?>,
    private val controlRequest: DeviceControlRequestContext,
    private val failure: Exception
) : suspend (CoroutineScope) -> Unit? {
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        // The holder is read at call time, so a token set after construction is seen; with no
        // token nothing is abandoned and null is returned.
        val fenceToken = proposal.element ?: return null
        try {
            OrderSyncTaskService.abandonFirstMasterSwitch(fenceToken, controlRequest)
        } catch (ex: Exception) {
            // The original failure stays the primary error, and the cleanup error is attached to
            // it as suppressed.
            failure.addSuppressed(ex)
        }
        return Unit
    }
}
