/*
 * Requests a wakeup of the service's business outbox replay.
 */
package com.selvero.xyxpos.sync.order

internal fun wakeBusinessOutboxReplay() {
    OrderSyncTaskService.businessOutboxReplayWakeup.request()
}
