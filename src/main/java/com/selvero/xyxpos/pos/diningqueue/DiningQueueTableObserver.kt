/*
 * Room observer on core_key_value and given tables that signals the activity's local-change
 * channel whenever any is invalidated.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.room.InvalidationTracker

internal class DiningQueueTableObserver(
    private val activity: DiningQueueActivity,
    tables: Array<String>,
) : InvalidationTracker.Observer("core_key_value", *tables) {

    override fun onInvalidated(tables: Set<String>) {
        activity.localChanges.trySend(Unit)
    }
}
