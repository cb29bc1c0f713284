/*
 * Wraps config, manager, listener and delivery into a no-argument action. Invoking it forwards
 * exactly those captured values to validateOrigin.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.core.SyncEventListener
import com.selvero.xyxpos.sync.core.SyncIncomingMessageDelivery
import com.selvero.xyxpos.sync.model.SyncInitConfig

private class DispatchValidateOriginAction(
    private val currentConfig: SyncInitConfig,
    private val manager: MasterSlaveSyncManager,
    private val receivedListener: SyncEventListener,
    private val delivery: SyncIncomingMessageDelivery
) : () -> Unit {
    /**
     * The arguments are bound once in the constructor, so repeated invocations repeat the same
     * validation inputs.
     */
    override fun invoke() {
        validateOrigin(
            currentConfig,
            manager,
            receivedListener,
            delivery
        )
    }
}
