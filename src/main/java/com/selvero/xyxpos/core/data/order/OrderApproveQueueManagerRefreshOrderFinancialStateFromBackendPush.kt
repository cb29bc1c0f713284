package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority

/**
 * Push path: the pushed financial state is trusted as a confirmed backend read and inventory is
 * projected only when the policy finds a stock change. The caller supplies the write authority.
 */
internal suspend fun refreshOrderFinancialStateFromBackendPushIo(
    orderId: Long,
    pushedContent: String,
    writeAuthority: GoodsInventoryWriteAuthority,
): BackendOrderProjectionResult {
    return OrderApproveQueueManager.fetchAndSaveOrderDetail(
        database = CoreDatabaseManager.getDatabase(),
        orderId = orderId,
        pushedContent = pushedContent,
        writeAuthority = writeAuthority,
        requiresInventoryProjection = false,
        confirmedBackendRead = true,
    )
}
