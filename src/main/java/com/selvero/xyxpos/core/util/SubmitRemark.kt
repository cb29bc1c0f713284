package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderRemarkInput
import com.selvero.xyxpos.core.data.order.OrderRemarkTargetType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Submits one remark, on the order or on one of its lines, as an UPDATE_REMARK command. A null
 * remark is sent as blank text. Nothing is sent when the order cannot be loaded.
 */
internal suspend fun submitRemarkInternal(
    repository: LocalTableOrderRepository,
    orderId: Long,
    database: CoreRoomDatabase,
    targetType: OrderRemarkTargetType,
    targetId: Long,
    remark: String?,
    commitToken: ShopDataScopeToken,
) {
    val order = repository.loadOrderById(orderId) ?: return
    OrderUtil.submitAuthoritativeOrder(
        database,
        OrderMutationRequest(type = OrderMutationType.UPDATE_REMARK, orderId = orderId, baseOrderRevision = order.revision ?: 0, tableName = "", items = emptyList(), orderSource = "CASHIER", remarkInput = OrderRemarkInput(targetType, targetId, remark.orEmpty())),
        commitToken,
    )
    OrderUtil.refreshCommittedTableCaches("remark", commitToken, listOf(orderId))
}
