/*
 * Records an approval's terminal status as a queued status-changed message, between a
 * terminal-state validation and a source validation. The enqueue result is read only to confirm
 * that a message id was produced.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlin.coroutines.CoroutineContext

suspend fun publishApprovalTerminalStatus(
    database: CoreRoomDatabase,
    detailId: Long,
    approved: Boolean,
    status: OrderApprovalStatus,
    detail: OrderInfoDetailEntity,
    reason: String?,
    orderId: Long,
    sourceSn: String?,
    token: ShopDataScopeToken,
    source: BackendOrderRecoverySource,
    parentRevision: Int?,
    execution: CoroutineContext
) {
    OrderApprovalPublicationCoordinator.publishValidateTerminal(database, detail, token, source, parentRevision, execution)
    // scanSource is true only when sourceSn is null or blank and detail.source is "SCAN". For
    // example, sourceSn "" with source "SCAN" gives true, while any non-blank sourceSn gives
    // false. The approver comes from detail.auditName.
    val result = OrderSyncTaskService.enqueueApprovalStatusChanged(
        database = database,
        detailId = detailId,
        approved = approved,
        approvalStatus = status,
        approvedBy = detail.auditName,
        reason = reason,
        remoteId = orderId,
        scanSource = sourceSn.isNullOrBlank() && detail.source == "SCAN",
        dataScope = token
    )
    // A blank messageId always fails here, whatever sourceSn is, and the source validation below
    // is skipped.
    check(result.messageId.isNotBlank()) {
        "审核终态未可靠入账 detail=$detail result=$result"
    }
    OrderApprovalPublicationCoordinator.publishValidateSource(execution, source, token)
}
