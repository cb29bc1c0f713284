package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority

/**
 * Push path: the pushed financial state is trusted and increase orders are not queued for
 * approval. The caller supplies the write authority.
 */
private suspend fun refreshOrderFinancialStateFromBackendPush(
    orderId: Long,
    pushedContent: String?,
    writeAuthority: GoodsInventoryWriteAuthority,
): BackendOrderProjectionResult {
    return OrderApproveQueueManager.fetchAndSaveOrderDetail(
        database = CoreDatabaseManager.database,
        orderId = orderId,
        pushedContent = pushedContent,
        writeAuthority = writeAuthority,
        shouldQueueIncreaseOrdersForApproval = false,
        trustPushedFinancialState = true,
    )
}
