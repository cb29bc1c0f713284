/*
 * Publishes the desk-status change that follows a terminal approval. It validates the terminal
 * state first, notifies the remote desk only for a cancelled or rejected order that still has a
 * desk record, and validates the source last. A false result from the bridge makes check throw
 * IllegalStateException.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

internal suspend fun publishApprovalDeskProjection(
    database: CoreRoomDatabase,
    orderId: Long,
    token: ShopDataScopeToken,
    status: OrderApprovalStatus,
    rejected: Boolean,
    detail: OrderInfoDetailEntity,
    source: BackendOrderRecoverySource,
    parentRevision: Int?,
    execution: CoroutineContext
) {
    validateTerminal(database, detail, token, source, parentRevision, execution)
    val order = database.orderInfoDao().getByIdForShop(orderId, token.shopId)
    // The order is looked up by token.shopId, so a missing order or a null deskRecordId skips the
    // notification even when rejected is true.
    if ((status == OrderApprovalStatus.CANCEL || rejected) && order?.deskRecordId != null) {
        check(
            OrderSyncBridge.notifyRemoteDeskStatusChanged {
                validateTerminal(database, detail, token, source, parentRevision, execution)
            }
        ) { "\u5ba1\u6838\u7ec8\u6001\u7684\u672c\u673a\u684c\u6001\u6295\u5f71\u672a\u5168\u90e8\u5b8c\u6210 detail=$detail" }
    }
    validateSource(execution, source, token)
}
