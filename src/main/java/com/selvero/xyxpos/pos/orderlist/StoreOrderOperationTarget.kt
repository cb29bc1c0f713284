/*
 * A snapshot of a list item, compared by value when the coordinator checks ownership.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus

data class StoreOrderOperationTarget(
    val orderId: Long,
    val title: String,
    val amountText: String,
    val status: StoreOrderStatus,
    val operationType: StoreOrderOperationType
)
