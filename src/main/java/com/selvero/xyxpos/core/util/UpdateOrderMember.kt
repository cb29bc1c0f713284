/*
 * Applies a member change to an order, or to the open desk when no order exists, as one
 * UPDATE_MEMBER mutation submitted through OrderUtil under the given shop token, then refreshes
 * the table caches for that order.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeskEditingKind
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Submits the member as an UPDATE_MEMBER command; with no order yet, the member goes on the open
 * desk instead.
 */
internal suspend fun updateOrderMemberInternal(
    orderId: Long?,
    repository: LocalTableOrderRepository,
    deskId: Long?,
    database: CoreRoomDatabase,
    memberId: Long?,
    memberText: String?,
    commitToken: ShopDataScopeToken,
) {
    // The order named by orderId is tried first; when orderId is null or that load finds nothing,
    // the desk's order is used.
    val order = orderId?.let(repository::loadOrderInfoById) ?: deskId?.let(repository::loadOrder)
    if (order == null) {
        // With neither an order nor a desk id, the call ends without any change.
        deskId?.let { OrderUtil.editOpenDesk(it, DeskEditingKind.MEMBER, memberText.orEmpty(), memberId) }
        return
    }
    val nextOrderId = requireNotNull(order.id)
    OrderUtil.submitAuthoritativeOrder(
        database,
        OrderMutationRequest(type = OrderMutationType.UPDATE_MEMBER, orderId = nextOrderId, baseOrderRevision = order.revision ?: 0, tableName = "", items = emptyList(), vipMemId = memberId, memberText = memberText.orEmpty(), orderSource = "CASHIER", orderType = order.orderType),
        commitToken,
    )
    OrderUtil.refreshCommittedTableCaches("member", commitToken, listOf(nextOrderId))
}
