/*
 * Gives callers in this package one entry point for fetching and saving an order detail by handing
 * the work to OrderApproveQueueManager.fetchAndSaveOrderDetailLocked, with no logic of its own.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority

/**
 * Each parameter is passed through by name with no defaults, checks or changes, so callers must
 * set every flag themselves; the BackendOrderProjectionResult comes straight back from the
 * manager.
 */
internal suspend fun fetchAndSaveOrderDetailResult(
    database: CoreRoomDatabase,
    orderId: Long,
    pushedContent: String,
    notifyPageAfterCommit: Boolean,
    writeAuthority: GoodsInventoryWriteAuthority,
    requiresInventoryProjection: Boolean,
    confirmedBackendRead: Boolean,
    reconcileAuditConflict: Boolean,
    generateKdsNotice: Boolean,
    recoverySource: BackendOrderRecoverySource?,
    deferredApprovalDetailId: Long?,
): BackendOrderProjectionResult {
    return OrderApproveQueueManager.fetchAndSaveOrderDetailLocked(
        database = database,
        orderId = orderId,
        pushedContent = pushedContent,
        notifyPageAfterCommit = notifyPageAfterCommit,
        writeAuthority = writeAuthority,
        requiresInventoryProjection = requiresInventoryProjection,
        confirmedBackendRead = confirmedBackendRead,
        reconcileAuditConflict = reconcileAuditConflict,
        generateKdsNotice = generateKdsNotice,
        recoverySource = recoverySource,
        deferredApprovalDetailId = deferredApprovalDetailId,
    )
}
