/*
 * JvmName makes Java callers invoke the extension as static
 * TableOrderRouteTargetKt.toOrderRouteTarget(status).
 */
@file:JvmName("TableOrderRouteTargetKt")

package com.selvero.xyxpos.pos.table

import com.selvero.xyxpos.pos.bean.table.TableUseStatus
import com.selvero.xyxpos.pos.order.OrderPageModule
import com.selvero.xyxpos.pos.order.OrderWorkflowStage

/**
 * 桌台状态到订单链路目标的收敛映射。
 *
 * 这里只描述“应该去哪一段订单链路”，不决定最终导航动作本身；
 * 没有对应订单链路的状态返回 null。
 */
fun TableUseStatus.toOrderRouteTarget(): TableOrderRouteTarget? = when (this) {
    // In-use tables open the start-order page at the open-desk stage, carrying no snapshot.
    TableUseStatus.USING -> {
        TableOrderRouteTarget(
            pageModule = OrderPageModule.START_ORDER,
            workflowStage = OrderWorkflowStage.OPEN_DESK,
            includeOrderSnapshot = false,
        )
    }

    TableUseStatus.DINING -> {
        TableOrderRouteTarget(
            // 用餐中桌台走订单详情页，并带上订单快照。
            pageModule = OrderPageModule.ORDER_DETAIL,
            workflowStage = OrderWorkflowStage.CHECKOUT,
            includeOrderSnapshot = true,
        )
    }

    // With no else branch, this expression form must cover every status, so a new status value
    // needs a branch here.
    TableUseStatus.EMPTY,
    TableUseStatus.RESERVED,
    TableUseStatus.TO_BE_CLEANED,
    TableUseStatus.UNKNOWN -> null
}
