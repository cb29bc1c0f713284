/*
 * A suspending extension on the activity that always returns true.
 */
package com.selvero.xyxpos.pos.diningqueue

internal suspend fun DiningQueueActivity.diningQueueShouldRefreshTrue() = true
