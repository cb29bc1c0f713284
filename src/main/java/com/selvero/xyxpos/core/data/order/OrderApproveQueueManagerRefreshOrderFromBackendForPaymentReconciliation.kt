/*
 * Handles payment reconciliation. It captures the current shop scope token, obtains a projection
 * authority and saves the order detail from the pushed content without inventory projection. On
 * success it notifies the remote-import listeners.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal suspend fun refreshOrderFromBackendForPaymentReconciliationIo(
    orderId: Long,
    pushedContent: String,
): BackendOrderProjectionResult {
    val scopeToken = ShopDataScope.captureToken()
    val writeAuthority = OrderApproveQueueManager.currentBackendProjectionAuthorityOrNull(scopeToken)
        ?: return BackendOrderProjectionResult.ignored("BACKEND_PROJECTION_AUTHORITY_UNAVAILABLE")
    val result = OrderApproveQueueManager.fetchAndSaveOrderDetail(
        database = CoreDatabaseManager.getDatabase(),
        orderId = orderId,
        pushedContent = pushedContent,
        writeAuthority = writeAuthority,
        requiresInventoryProjection = false,
    )
    // Listeners are notified on both APPLIED and UNCHANGED; ignored or retry results skip
    // notification.
    if (result.disposition == BackendOrderProjectionDisposition.APPLIED ||
        result.disposition == BackendOrderProjectionDisposition.UNCHANGED
    ) {
        // Notification runs under withUnchanged with the token captured before the save.
        ShopDataScope.withUnchanged(scopeToken) {
            OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(orderId)
        }
    }
    return result
}
