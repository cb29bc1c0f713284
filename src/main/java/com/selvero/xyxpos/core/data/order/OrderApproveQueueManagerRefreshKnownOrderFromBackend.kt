/*
 * Refreshes a known order from the backend with open-order H5 recovery enabled. If the local order
 * is still open, reported and online, and has a backend H5 item in INIT approval, it also runs
 * known-order recovery. The refresh result is returned unless that recovery is incomplete.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

internal suspend fun refreshKnownOrderFromBackendIo(
    database: CoreRoomDatabase,
    orderId: Long,
    recoverySource: BackendOrderRecoverySource,
): BackendOrderProjectionResult {
    // knownBackendOrder=false makes the refresh leave unreported local orders unchanged.
    val refreshResult = OrderApproveQueueManager.refreshBackendOrderFacts(
        database = database,
        orderId = orderId,
        recoverySource = recoverySource,
        knownBackendOrder = false,
        recoverOpenH5Facts = true,
    )
    recoverySource.requireCurrent()
    // Any disposition other than APPLIED or UNCHANGED, such as ignored, is returned as is without
    // recovery.
    if (
        refreshResult.disposition != BackendOrderProjectionDisposition.APPLIED &&
        refreshResult.disposition != BackendOrderProjectionDisposition.UNCHANGED
    ) {
        return refreshResult
    }

    val shopId = recoverySource.identity.token.shopId
    // The order is re-read because the refresh above may have rewritten it.
    val localOrder = database.orderInfoDao().getByIdForShop(orderId, shopId)
    if (
        localOrder == null ||
        localOrder.orderMode == "OFFLINE" ||
        !localOrder.reported ||
        OrderLifecycleStatus.requireFromStorageValue(localOrder.orderStatus).isTerminal()
    ) {
        recoverySource.requireCurrent()
        return refreshResult
    }

    val hasPendingH5ApprovalItem = database.orderInfoDetailDao().getByOrderId(orderId, shopId)
        .any { detail ->
            detail.approveStatus == "INIT" &&
                OrderApprovalTimePolicy.isBackendH5(detail.source, detail.sourceSn)
        }
    if (!hasPendingH5ApprovalItem) {
        recoverySource.requireCurrent()
        return refreshResult
    }

    val recoveryResult = OrderApproveQueueManager.recoverKnownBackendOrder(
        database = database,
        orderId = orderId,
        recoverySource = recoverySource,
    )
    // An incomplete recovery turns the result into a retry even if the refresh itself applied.
    if (!recoveryResult.isComplete) {
        return BackendOrderProjectionResult.retry("H5_PENDING_APPROVAL_RECOVERY_INCOMPLETE")
    }
    recoverySource.requireCurrent()

    return refreshResult
}
