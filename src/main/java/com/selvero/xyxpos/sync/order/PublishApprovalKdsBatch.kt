/*
 * Runs terminal validation, then publishes the approved batch notice for the order and detail
 * through the KDS producer, then runs source validation. A rejected result only runs the two
 * validations.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer

import kotlin.coroutines.CoroutineContext

fun publishApprovalKdsBatch(
    approved: Boolean,
    database: CoreRoomDatabase,
    orderId: Long,
    detailId: Long,
    token: ShopDataScopeToken,
    detail: OrderInfoDetailEntity,
    source: BackendOrderRecoverySource,
    parentRevision: Int?,
    execution: CoroutineContext
) {
    OrderApprovalPublicationCoordinator.publishValidateTerminal(database, detail, token, source, parentRevision, execution)
    if (approved) {
        // This call is skipped when approved is false. An exception here also skips the source
        // validation below.
        KdsOrderNoticeProducer.publishApprovedBatch(database, orderId, detailId, token)
    }
    OrderApprovalPublicationCoordinator.publishValidateSource(execution, source, token)
}
