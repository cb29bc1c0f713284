/*
 * Describes an order-flow destination: the target page, the workflow stage, and whether an order
 * snapshot is passed.
 */
package com.selvero.xyxpos.pos.table

import com.selvero.xyxpos.pos.order.OrderPageModule
import com.selvero.xyxpos.pos.order.OrderWorkflowStage

data class TableOrderRouteTarget(
    val pageModule: OrderPageModule,
    val workflowStage: OrderWorkflowStage,
    val includeOrderSnapshot: Boolean,
)
