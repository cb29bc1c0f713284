/*
 * One item's KDS stage change, and whether it is a rollback.
 */
package com.selvero.xyxpos.core.data.order

data class KdsStateTransition(
    val itemId: Long,
    val fromProcess: OrderGoodsKdsProcess,
    val toProcess: OrderGoodsKdsProcess,
    val rollback: Boolean
)
