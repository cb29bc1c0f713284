package com.selvero.xyxpos.sync.order

/**
 * Takes no database, manager or scope token, unlike the outbox recoveries.
 */
suspend fun recoverHeldOrderDeletions() {
    OrderSyncTaskService.recoverHeldOrderDeletions()
}
