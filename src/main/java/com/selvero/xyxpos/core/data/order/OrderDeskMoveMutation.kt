/*
 * Groups a source desk, a target desk, a desk record and an order list into one data-class value.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity

data class OrderDeskMoveMutation(
    val sourceDesk: DeskInfoEntity,
    val targetDesk: DeskInfoEntity,
    val deskRecord: DeskRecordEntity,
    val orders: List<OrderInfoEntity>
)
