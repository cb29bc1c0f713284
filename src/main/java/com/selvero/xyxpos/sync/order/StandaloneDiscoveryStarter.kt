/*
 * Asks the order sync service to ensure its standalone discovery responder.
 */
package com.selvero.xyxpos.sync.order

internal class StandaloneDiscoveryStarter : suspend () -> Unit {
    override suspend operator fun invoke() {
        OrderSyncTaskService.ensureStandaloneDiscoveryResponder()
    }
}
