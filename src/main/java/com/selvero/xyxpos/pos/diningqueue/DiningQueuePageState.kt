/*
 * Holds the whole dining queue page state as one immutable value, with defaults that describe an
 * empty page before its first load.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.diningqueue.DiningQueueConfig
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueSnapshot

/**
 * All flags start false, so a fresh state reads as neither loaded nor failed.
 */
data class DiningQueuePageState(
    val loaded: Boolean = false,
    val loadFailed: Boolean = false,
    val refreshFailed: Boolean = false,
    val writable: Boolean = false,
    val shopName: String = "",
    val config: DiningQueueConfig? = null,
    val snapshot: DiningQueueSnapshot = DiningQueueSnapshot(),
    val desks: List<DiningQueueDesk> = emptyList(),
    val configuredAvailableDesks: List<DiningQueueDesk> = emptyList(),
    val history: Boolean = false,
    val queueId: Long? = null,
    val busy: Boolean = false
)
