package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority

/**
 * Pushed orders always project inventory and may auto-open. The unclassified variant lets the
 * projection policy decide inventory and disables auto-open.
 */
internal suspend fun refreshOrderFromBackendPushIo(
    orderId: Long,
    pushedContent: String,
    writeAuthority: GoodsInventoryWriteAuthority,
    recoverySource: BackendOrderRecoverySource?
): BackendOrderProjectionResult {
    return OrderApproveQueueManager.fetchAndSaveOrderDetail(
        database = CoreDatabaseManager.getDatabase(),
        orderId = orderId,
        pushedContent = pushedContent,
        writeAuthority = writeAuthority,
        notifyPageAfterCommit = true,
        requiresInventoryProjection = true,
        recoverySource = recoverySource
    )
}
