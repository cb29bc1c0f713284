package com.selvero.xyxpos.core.diningqueue

/** 排号序数。 */
data class DiningQueueCounter(val shopId: Long, val queueId: Long, val nextNumber: Long)
