package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority

/**
 * Same refresh as a normal push, but auto-open stays off and the projection policy decides whether
 * inventory is projected. A non-null deferredApprovalDetailId is passed on as the deferred append
 * detail.
 */
internal suspend fun refreshUnclassifiedOrderFromBackendPushIo(
    orderId: Long,
    pushedContent: String,
    writeAuthority: GoodsInventoryWriteAuthority,
    recoverySource: BackendOrderRecoverySource?,
    deferredApprovalDetailId: Long?
): BackendOrderProjectionResult {
    return OrderApproveQueueManager.fetchAndSaveOrderDetail(
        database = CoreDatabaseManager.getDatabase(),
        orderId = orderId,
        pushedContent = pushedContent,
        writeAuthority = writeAuthority,
        notifyPageAfterCommit = false,
        requiresInventoryProjection = false,
        recoverySource = recoverySource,
        deferredApprovalDetailId = deferredApprovalDetailId
    )
}
