/*
 * Immutable snapshot of one order's pickup state in a shop: call count, call, collection and
 * manual-ready times, operator and source details, and the last action, which may be null.
 */
package com.selvero.xyxpos.core.pickup

data class PickupFact(
    val shopId: Long = 0L,
    val orderId: Long = 0L,
    val version: Long = 0L,
    val callCount: Int = 0,
    val lastCalledAt: Long = 0L,
    val collectedAt: Long = 0L,
    val manuallyReadyAt: Long = 0L,
    val operatorId: String = "",
    val operatorName: String = "",
    val sourceSn: String = "",
    val operatorSn: String = "",
    val commandId: String = "",
    val lastAction: PickupAction? = null,
)
