package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority

/**
 * Same forced refresh as a normal push, but auto-open stays off. A non-null
 * deferredApprovalDetailId is passed on as the deferred append detail.
 */
internal suspend fun refreshUnclassifiedOrderFromBackendPush(
    orderId: Long,
    pushedContent: String,
    writeAuthority: GoodsInventoryWriteAuthority,
    recoverySource: BackendOrderRecoverySource,
    deferredApprovalDetailId: Long?
): BackendOrderProjectionResult {
    return OrderApproveQueueManager.fetchAndSaveOrderDetail(
        database = CoreDatabaseManager.getDatabase(),
        orderId = orderId,
        pushedContent = pushedContent,
        writeAuthority = writeAuthority,
        allowAutoOpen = false,
        forceRefresh = true,
        recoverySource = recoverySource,
        deferredApprovalDetailId = deferredApprovalDetailId
    )
}
