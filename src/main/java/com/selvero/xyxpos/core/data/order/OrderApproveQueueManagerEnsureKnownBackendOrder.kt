/*
 * Ensures that a backend order exists locally, fetching and saving it when it is absent. The
 * recovery source is checked as current and the write authority is looked up before the per-shop,
 * per-order refresh gate is taken. Both are checked again inside the gate, and an existing local
 * order short-circuits as unchanged.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import kotlinx.coroutines.CoroutineScope

internal class OrderApproveQueueManagerEnsureKnownBackendOrder(
    private val recoverySource: BackendOrderRecoverySource,
    private val orderId: Long,
    private val database: CoreRoomDatabase,
) {
    suspend operator fun invoke(scope: CoroutineScope): BackendOrderProjectionResult {
        val expectedScope = recoverySource.identity.token
        recoverySource.requireCurrent()
        // Without a current authority nothing is fetched, and the caller gets an ignored result
        // rather than an exception.
        val writeAuthority = OrderApproveQueueManager.currentBackendProjectionAuthorityOrNull(expectedScope)
            ?: return BackendOrderProjectionResult.ignored("BACKEND_PROJECTION_AUTHORITY_UNAVAILABLE")
        return OrderApproveQueueManager.orderRefreshGate.runExclusive(expectedScope.shopId to orderId) {
            // These checks are repeated inside the gate because the source or authority can change
            // while the gate is awaited.
            recoverySource.requireCurrent()
            OrderApproveQueueManager.requireBackendProjectionAuthorityCurrent(expectedScope, writeAuthority)
            val existing = database.orderInfoDao().getByIdForShop(orderId, expectedScope.shopId)
            if (existing != null) {
                // An order already stored for this shop is left untouched, even if its contents
                // differ from the backend.
                return@runExclusive BackendOrderProjectionResult.unchanged("LOCAL_ORDER_EXISTS")
            }
            // Fetches with no pushed content, so the full order is read from the backend.
            OrderApproveQueueManager.fetchAndSaveOrderDetailLocked(
                database = database,
                orderId = orderId,
                pushedContent = "",
                notifyPageAfterCommit = true,
                writeAuthority = writeAuthority,
                requiresInventoryProjection = false,
                confirmedBackendRead = false,
                reconcileAuditConflict = false,
                generateKdsNotice = true,
                recoverySource = recoverySource,
                deferredApprovalDetailId = null,
            )
        }
    }
}
