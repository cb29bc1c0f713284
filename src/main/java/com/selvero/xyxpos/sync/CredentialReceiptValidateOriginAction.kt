/*
 * Turns a config, manager, listener and delivery into a no-argument action that runs
 * validateOrigin with those four values when invoked.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.core.SyncEventListener
import com.selvero.xyxpos.sync.core.SyncIncomingMessageDelivery
import com.selvero.xyxpos.sync.model.SyncInitConfig

private class CredentialReceiptValidateOriginAction(
    private val currentConfig: SyncInitConfig,
    private val manager: MasterSlaveSyncManager,
    private val receivedListener: SyncEventListener,
    private val delivery: SyncIncomingMessageDelivery
) : () -> Unit {
    /**
     * Every call passes the same four references fixed at construction, and nothing is stored
     * between calls.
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
