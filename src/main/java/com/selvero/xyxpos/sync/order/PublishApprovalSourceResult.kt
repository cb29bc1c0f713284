/*
 * Suspending step that records an approval outcome. After terminal validation it enqueues the
 * approval result through OrderSyncTaskService, using the detail's auditName as auditor. It then
 * checks that a message id came back when the result targets another terminal, and ends with
 * source validation.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlin.coroutines.CoroutineContext

suspend fun publishApprovalSourceResult(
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
    val result = OrderSyncTaskService.enqueueApprovalResult(
        database = database,
        detailId = detailId,
        approved = approved,
        terminalStatus = status,
        auditorName = detail.auditName,
        reason = reason,
        orderId = orderId,
        targetSn = sourceSn,
        expectedShopToken = token
    )
    // Only a non-blank sourceSn that differs from the source's localSn needs this check. With
    // sourceSn "B" and localSn "A", a blank messageId throws IllegalStateException; a null, blank
    // or matching sourceSn skips the check.
    if (!sourceSn.isNullOrBlank() && sourceSn != source.identity.localSn) {
        check(result.messageId.isNotBlank()) {
            "来源审核结果未可靠入账 detail=$detail result=$result"
        }
    }
    OrderApprovalPublicationCoordinator.publishValidateSource(execution, source, token)
}
