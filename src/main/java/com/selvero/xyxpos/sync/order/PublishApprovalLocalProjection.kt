/*
 * Publishes the local projection of a committed order after an approval reaches its terminal
 * state. The terminal state is checked, then the projection listeners for orderId are notified
 * with the same terminal check as their callback, and the recovery source is validated last.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

internal suspend fun publishApprovalLocalProjection(
    orderId: Long,
    database: CoreRoomDatabase,
    detail: OrderInfoDetailEntity,
    token: ShopDataScopeToken,
    source: BackendOrderRecoverySource,
    parentRevision: Int?,
    execution: CoroutineContext
) {
    // Throws before any listener is notified if the terminal state no longer holds.
    validateTerminal(database, detail, token, source, parentRevision, execution)
    // A false return from the listener notification makes check throw, so validateSource below is
    // skipped.
    check(
        OrderSyncBridge.notifyCommittedOrderProjectionListeners(orderId) {
            validateTerminal(database, detail, token, source, parentRevision, execution)
        }
    ) { "\u672c\u673a\u8ba2\u5355\u6295\u5f71\u672a\u5168\u90e8\u5b8c\u6210 detail=$detail" }
    validateSource(execution, source, token)
}
