/*
 * Function object that calls releaseManagerLocked on the given service when invoked.
 */
package com.selvero.xyxpos.sync.order

private class ResetScopeReleaseManagerAction(
    private val receiver: OrderSyncTaskService
) : () -> Unit {
    override fun invoke() {
        receiver.releaseManagerLocked()
    }
}
