/*
 * Dispatches the committed order to sync after a terminal approval, but only when a parent
 * revision exists or the order was rejected. The terminal state is validated before the dispatch
 * and again in the callback given to the bridge.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

internal suspend fun publishApprovalOrderDispatch(
    parentRevision: Int?,
    rejected: Boolean,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
    orderId: Long,
    detail: OrderInfoDetailEntity,
    source: BackendOrderRecoverySource,
    execution: CoroutineContext
) {
    validateTerminal(database, detail, token, source, parentRevision, execution)
    if (parentRevision != null || rejected) {
        // Payment listeners are notified before the dispatch, so they still hear of it if the
        // dispatch returns false and check throws.
        OrderSyncBridge.notifyCommittedOrderPaymentDataChanged(token.shopId)
        check(
            OrderSyncBridge.dispatchCommittedOrderToSync(database, token, orderId) {
                validateTerminal(database, detail, token, source, parentRevision, execution)
            }
        ) { "终态整单分发未完成 detail=$detail" }
    }
    validateSource(execution, source, token)
}
