@file:JvmName("DiningQueueTicketKt")

package com.selvero.xyxpos.core.diningqueue

// Shows the count ahead only when it exceeds a known, non-negative number of available desks.
fun diningQueueAheadForDisplay(ahead: Int, availableDeskCount: Int?): Int? {
    // Ahead 5 with 3 desks gives 5. Ahead 3 with 3 desks gives null.
    return ahead.takeIf { count ->
        availableDeskCount != null && availableDeskCount >= 0 && count > availableDeskCount
    }
}
