/*
 * Defines three fixed action constants, CALL, MISS and REQUEUE, in this ordinal order.
 */
package com.selvero.xyxpos.pos.diningqueue

enum class DiningQueueAction {
    CALL, MISS, REQUEUE
}
