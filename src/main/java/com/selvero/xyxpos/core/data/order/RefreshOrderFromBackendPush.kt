package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority

/**
 * Pushed orders always force a refresh and may auto-open. The unclassified variant differs only by
 * disabling auto-open.
 */
internal suspend fun refreshOrderFromBackendPush(
    orderId: Long,
    pushedContent: String,
    writeAuthority: GoodsInventoryWriteAuthority,
    recoverySource: BackendOrderRecoverySource
): BackendOrderProjectionResult {
    return OrderApproveQueueManager.fetchAndSaveOrderDetail(
        database = CoreDatabaseManager.getDatabase(),
        orderId = orderId,
        pushedContent = pushedContent,
        writeAuthority = writeAuthority,
        allowAutoOpen = true,
        forceRefresh = true,
        recoverySource = recoverySource
    )
}
