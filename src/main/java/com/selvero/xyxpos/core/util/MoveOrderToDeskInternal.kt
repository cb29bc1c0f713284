/*
 * Moves an order to another desk through an authoritative MOVE_ORDER mutation, then returns the
 * reloaded affected orders. Transfer print lines are read before the commit, so a failed read only
 * skips the print, unless the shop scope changed. View caches are invalidated before the transfer
 * print is submitted, and both steps are published under the move scope token.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

// Moves an order to another desk and publishes the follow-up view and print steps.
internal suspend fun moveOrderToDeskInternal(
    orderId: Long,
    moveScopeToken: ShopDataScopeToken,
    repository: LocalTableOrderRepository,
    commandDatabase: CoreRoomDatabase,
    targetDeskId: Long
): List<OrderInfoEntity> {
    // 打印资料读取失败只记录日志；店铺范围变更仍会抛出。
    val transferPrintLines = try {
        ShopDataScope.requireUnchanged(moveScopeToken)
        OrderUtil.buildTableTransferPrintLines(
            orderId = orderId,
            targetDeskId = targetDeskId
        )
    } catch (
        cancellationException: CancellationException
    ) {
        throw cancellationException
    } catch (error: Throwable) {
        CoreLogger.e(
            tag = "OrderUtil",
            message = "订单辅助资料读取失败 action=move_table_print shopId=${moveScopeToken.shopId} orderId=$orderId",
            throwable = error
        )
        // Checked again after a failed read so that a changed shop scope still aborts the move
        // instead of being only logged.
        ShopDataScope.requireUnchanged(moveScopeToken)
        null
    }
    val localOrder = requireNotNull(repository.loadOrderById(orderId))
    // The desk record is found by order id, not by targetDeskId; the destination desk reaches the
    // request only as moveTargetDeskId.
    val targetDeskRecord = requireNotNull(repository.loadDeskRecordByOrderId(orderId))
    // A null revision becomes base revision 0, and a null order source becomes "CASHIER".
    val request = OrderMutationRequest(
        type = OrderMutationType.MOVE_ORDER,
        orderId = orderId,
        baseOrderRevision = localOrder.revision ?: 0,
        deskId = targetDeskRecord.deskId,
        targetDeskRecordId = targetDeskRecord.id,
        tableName = OrderUtil.resolveOrderTableName(orderId),
        items = emptyList(),
        orderSource = localOrder.orderSource ?: "CASHIER",
        moveTargetDeskId = targetDeskId
    )
    val result = OrderUtil.submitAuthoritativeOrder(
        database = commandDatabase,
        request = request,
        expectedShopToken = moveScopeToken
    ).second
    // An empty affected-id list falls back to the moved order alone, so [] becomes [orderId].
    val affectedOrderIds = result.affectedOrderIds.ifEmpty { listOf(orderId) }
    val updatedOrders = affectedOrderIds.map { affectedOrderId ->
        requireNotNull(repository.loadOrderById(affectedOrderId))
    }
    // Orders with a null id are left out of the published ids but are still returned.
    val updatedOrderIds = updatedOrders.mapNotNull { it.id }
    // 先失效视图缓存，再提交换台小票打印。
    OrderUtil.publishCommittedOrderStep(
        action = "move_order",
        phase = "invalidate_views",
        token = moveScopeToken,
        orderIds = updatedOrderIds
    ) {
        clearDeskCacheAndInvalidate(moveScopeToken)
    }
    OrderUtil.publishCommittedOrderStep(
        action = "move_order",
        phase = "print",
        token = moveScopeToken,
        orderIds = updatedOrderIds
    ) {
        // A null print-line list from the failed read means no transfer print is submitted.
        printTransferLines(
            transferPrintLines = transferPrintLines,
            orderId = orderId,
            result = result
        )
    }
    return updatedOrders
}
