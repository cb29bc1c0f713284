/*
 * Splits an order for the signed-in staff member. It drops empty new targets, finds the one
 * request that keeps the primary order, and turns every request into a mutation input carrying the
 * revision it was based on. It then submits one SPLIT_ORDER mutation through OrderUtil. The same
 * shop token is checked before submission, passed as the expected token, and used for the cache
 * refresh. The result is the affected orders, reloaded with voided ones removed.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.SplitOrderMutationInput
import com.selvero.xyxpos.core.data.order.SplitOrderSaveRequest
import com.selvero.xyxpos.core.data.order.normalizeOrderProcessDisplayName
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffSession

internal suspend fun saveSplitOrdersBody(
    requests: List<SplitOrderSaveRequest>,
    repository: LocalTableOrderRepository,
    splitShopToken: ShopDataScopeToken,
    commandDatabase: CoreRoomDatabase,
    deskId: Long?,
    tableName: String
): List<OrderInfoEntity> {
    // A missing staff session and a non-positive staff id both raise IllegalArgumentException with
    // the same message, so no split is submitted without an operator id.
    val account = PosStaffSession.loadCurrentStaff()
        ?: throw IllegalArgumentException("拆单前请先登录有效员工账号")
    require(account.id > 0L) {
        "拆单前请先登录有效员工账号"
    }
    // Drop new split targets that carry no items at all
    val activeRequests = requests.filter { !(it.orderId == null && it.items.isEmpty() && it.packageItems.isEmpty()) }
    // single throws when no request keeps the primary order or when more than one does, so exactly
    // one target must keep it.
    val primary = activeRequests.single { it.retainPrimaryOrder }
    val primaryOrderId = requireNotNull(primary.orderId)
    val primaryOrder = requireNotNull(repository.loadOrderInfoById(primaryOrderId))
    val targets = activeRequests.map { request ->
        SplitOrderMutationInput(
            orderId = request.orderId,
            baseRevision = request.orderId?.let { orderId ->
                requireNotNull(repository.loadOrderInfoById(orderId)).revision ?: 0
            },
            goodsItemIds = request.items.map { requireNotNull(it.id) },
            packageItemIds = request.packageItems.map { requireNotNull(it.id) },
            retainPrimaryOrder = request.retainPrimaryOrder
        )
    }
    // This check runs after all the lookups above and just before submitting, so a shop scope
    // change during loading aborts the split.
    ShopDataScope.requireUnchanged(splitShopToken)
    val result = OrderUtil.submitAuthoritativeOrder(
        database = commandDatabase,
        request = OrderMutationRequest(
            type = OrderMutationType.SPLIT_ORDER,
            orderId = primaryOrderId,
            baseOrderRevision = primaryOrder.revision ?: 0,
            deskId = deskId,
            targetDeskRecordId = primaryOrder.deskRecordId,
            tableName = tableName,
            items = emptyList(),
            orderSource = primaryOrder.orderSource ?: "cashier",
            splitInput = targets,
            splitDiscardReason = CoreDatabaseManager.applicationContext.getString(R.string.core_order_void_reason_split_merge),
            processOperatorId = account.id,
            processOperatorName = normalizeOrderProcessDisplayName(account.name)
        ),
        expectedShopToken = splitShopToken
    ).second
    // Return the orders that survived the split (voided ones are excluded)
    return result.affectedOrderIds
        .mapNotNull { orderId -> repository.loadOrderInfoById(orderId.toLong()) }
        .filter { it.orderStatus != OrderLifecycleStatus.VOID.storageValue }
        .also { orders ->
            OrderUtil.refreshCommittedTableCaches(
                action = "split",
                token = splitShopToken,
                orderIds = orders.mapNotNull { it.id }
            )
        }
}
