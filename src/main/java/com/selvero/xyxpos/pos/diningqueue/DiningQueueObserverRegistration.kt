/*
 * Attaches a dining-queue table observer to Room's invalidation tracker.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.room.InvalidationTracker

internal suspend fun InvalidationTracker.registerDiningQueueObserver(observer: DiningQueueTableObserver) {
    addObserver(observer)
}
