/*
 * Removes an approval detail from the approve queue after its terminal state has been validated,
 * then validates the source.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

internal suspend fun publishApprovalQueueRemoval(
    detailId: Long,
    database: CoreRoomDatabase,
    detail: OrderInfoDetailEntity,
    token: ShopDataScopeToken,
    source: BackendOrderRecoverySource,
    parentRevision: Int?,
    execution: CoroutineContext
) {
    validateTerminal(database, detail, token, source, parentRevision, execution)
    // Removal sits after the first validation, so if validateTerminal throws, the detail stays in
    // the queue.
    OrderApproveQueueManager.remove(detailId)
    validateSource(execution, source, token)
}
