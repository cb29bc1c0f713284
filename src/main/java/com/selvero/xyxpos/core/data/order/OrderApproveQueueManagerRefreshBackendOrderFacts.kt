/*
 * Decides whether a local online order should take fresh facts from the backend, and applies them
 * if so. The recovery source and shop scope are checked first, then a backend projection authority
 * is obtained. Missing, offline or unreported orders are filtered out before the remote order is
 * fetched. Open backend orders are skipped unless H5 recovery is requested and finds missing
 * facts. The write runs under an exclusive gate keyed by shop and order.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger

internal suspend fun refreshBackendOrderFactsIo(
    recoverySource: BackendOrderRecoverySource,
    database: CoreRoomDatabase,
    orderId: Long,
    knownBackendOrder: Boolean,
    recoverOpenH5Facts: Boolean,
): BackendOrderProjectionResult {
    val scopeToken = recoverySource.identity.token
    recoverySource.requireCurrent()
    ShopDataScope.requireUnchanged(scopeToken)
    // With no projection authority for this scope token, nothing is written and the result is
    // "ignored", not "unchanged".
    val writeAuthority = OrderApproveQueueManager.currentBackendProjectionAuthorityOrNull(scopeToken)
        ?: return BackendOrderProjectionResult.ignored("BACKEND_PROJECTION_AUTHORITY_UNAVAILABLE")
    val localOrder = database.orderInfoDao().getByIdForShop(orderId, scopeToken.shopId)
    if (localOrder == null) {
        return BackendOrderProjectionResult.unchanged("LOCAL_ORDER_MISSING")
    }
    // Offline orders are always skipped; knownBackendOrder only bypasses the reported check, so
    // knownBackendOrder=false with reported=false gives LOCAL_ORDER_NOT_ONLINE.
    if (localOrder.orderMode == "OFFLINE" || (!knownBackendOrder && !localOrder.reported)) {
        return BackendOrderProjectionResult.unchanged("LOCAL_ORDER_NOT_ONLINE")
    }
    val json = OrderApproveQueueManager.fetchRemoteOrderData(
        orderId,
        scopeToken,
        writeAuthority,
        recoverySource,
    )
    val backendStatus = OrderLifecycleStatus.requireFromStorageValue(json.getString("orderStatus"))
    if (!backendStatus.isTerminal()) {
        // An open backend order proceeds only when H5 recovery is requested and the local order is
        // still non-terminal; a local terminal order is never reopened by this path.
        if (!recoverOpenH5Facts ||
            OrderLifecycleStatus.requireFromStorageValue(localOrder.orderStatus).isTerminal()
        ) {
            return BackendOrderProjectionResult.unchanged("BACKEND_ORDER_STILL_OPEN")
        }
        val localDetailsById = database.orderInfoDetailDao().getByOrderId(orderId, scopeToken.shopId)
            .associateBy { it.id }
        // An open order is only refreshed when a backend H5 item is missing locally
        // or carries a terminal approval status that differs from the local one.
        val hasMissingH5Facts = OrderRemoteSnapshotItems.details(json, orderId, scopeToken.shopId)
            .any { remoteDetail ->
                if (!OrderApprovalTimePolicy.isBackendH5(remoteDetail.source, remoteDetail.sourceSn)) {
                    return@any false
                }
                val localDetail = localDetailsById[remoteDetail.id] ?: return@any true
                // A remote approval value that fromValue cannot map yields null and does not count
                // as a missing fact.
                val remoteApproval = OrderApprovalStatus.fromValue(remoteDetail.approveStatus)
                remoteApproval != null &&
                    remoteApproval.isTerminal &&
                    localDetail.approveStatus != remoteDetail.approveStatus
            }
        if (!hasMissingH5Facts) {
            return BackendOrderProjectionResult.unchanged("BACKEND_ORDER_STILL_OPEN")
        }
        CoreLogger.i(
            "ApproveQueue",
            "恢复未结单缺失H5批次/审核事实 orderId=$orderId source=${recoverySource.identity}",
        )
    }
    // Reached for terminal backend orders and for open ones with missing H5 facts; both local and
    // backend revisions are logged.
    CoreLogger.i(
        "ApproveQueue",
        "补查后台订单事实 orderId=$orderId localStatus=${localOrder.orderStatus} " +
            "localRevision=${localOrder.revision} backendStatus=${backendStatus.storageValue} " +
            "backendRevision=${json.getInteger("revision")}",
    )
    // The remote JSON was fetched outside the gate; only the apply step is serialized per (shopId,
    // orderId) pair.
    return OrderApproveQueueManager.orderRefreshGate.runExclusive(scopeToken.shopId to orderId) {
        RefreshBackendOrderFactsAction(
            database = database,
            orderId = orderId,
            remote = json,
            authority = writeAuthority,
            recoverySource = recoverySource,
        )()
    }
}
