/*
 * Binds an origin check, the manager and a fence token into a no-argument action that calls
 * validate with all three on every run.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

private class PublishMasterSwitchValidation(
    private val validateOrigin: () -> Unit,
    private val manager: MasterSlaveSyncManager,
    private val switchFence: SyncLeaderFenceToken
) : () -> Unit {
    override fun invoke() {
        validate(
            validateOrigin,
            manager,
            switchFence
        )
    }
}
