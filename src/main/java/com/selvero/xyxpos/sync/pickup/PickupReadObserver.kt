/*
 * Room observer on order_info plus the given tables; each invalidation increments the dirty
 * counter shared through PickupSync.
 */
package com.selvero.xyxpos.sync.pickup

import androidx.room.InvalidationTracker

internal class PickupReadObserver(tables: Array<String>) : InvalidationTracker.Observer("order_info", *tables) {
    override fun onInvalidated(tables: Set<String>) { PickupSync.dirty.incrementAndGet() }
}
