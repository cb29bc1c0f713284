/*
 * Nudges the activity's local-change channel every three seconds until cancelled.
 */
package com.selvero.xyxpos.pos.diningqueue

import kotlinx.coroutines.delay

internal suspend fun DiningQueueActivity.pollLocalChanges() {
    while (true) {
        delay(3_000)
        localChanges.trySend(Unit)
    }
}
