/*
 * Registers a Room observer on order_info that schedules an order-required marker wakeup on each
 * change to that table. The first registration also schedules an immediate wakeup.
 */
package com.selvero.xyxpos.sync.order

import androidx.room.InvalidationTracker
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager

internal suspend fun startOrderRequiredMarkerObserver() {
    // The database must be initialized before its invalidation tracker can be used.
    CoreDatabaseManager.awaitInitialized()
    val database = CoreDatabaseManager.database
    val observer = object : InvalidationTracker.Observer("order_info") {
        override fun onInvalidated(tables: Set<String>) {
            if ("order_info" !in tables) return
            OrderSyncTaskService.scheduleOrderRequiredMarkerWakeup(database)
        }
    }
    // Only the first registration schedules an immediate wakeup.
    val shouldSchedule = synchronized(OrderSyncTaskService.orderRequiredMarkerObserverLock) {
        // A later call keeps the existing observer, and its own new observer is never registered.
        if (OrderSyncTaskService.orderRequiredMarkerObserver != null) {
            false
        } else {
            database.invalidationTracker.addObserver(observer)
            OrderSyncTaskService.orderRequiredMarkerObserver = observer
            true
        }
    }
    if (shouldSchedule) {
        OrderSyncTaskService.scheduleOrderRequiredMarkerWakeup(database, 0L)
    }
}
