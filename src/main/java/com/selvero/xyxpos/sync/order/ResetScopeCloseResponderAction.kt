/*
 * Function object that calls closeStandaloneDiscoveryResponderLocked on the given service when
 * invoked.
 */
package com.selvero.xyxpos.sync.order

private class ResetScopeCloseResponderAction(
    private val receiver: OrderSyncTaskService
) : () -> Unit {
    override fun invoke() {
        receiver.closeStandaloneDiscoveryResponderLocked()
    }
}
