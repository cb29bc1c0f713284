/*
 * A suspending extension on the activity that always returns false.
 */
package com.selvero.xyxpos.pos.diningqueue

internal suspend fun DiningQueueActivity.diningQueueShouldRefreshFalse() = false
