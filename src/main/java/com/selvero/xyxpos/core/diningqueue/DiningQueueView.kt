/*
 * Groups a queue snapshot with its desks, plus an optional config, business date and receipt shop
 * info.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueView(
    val config: DiningQueueConfig?,
    val snapshot: DiningQueueSnapshot,
    val desks: List<DiningQueueDesk>,
    val businessDate: String? = null,
    val receiptShopInfo: DiningQueueReceiptShopInfo? = null
)
