/*
 * Wraps an approval continuation between two validation publishes: terminal validation runs first,
 * then approved results are sent through OrderSyncBridge, and source validation runs last.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlin.coroutines.CoroutineContext

fun publishApprovalContinuation(
    approved: Boolean,
    detailId: Long,
    orderId: Long,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
    detail: OrderInfoDetailEntity,
    source: BackendOrderRecoverySource,
    parentRevision: Int?,
    execution: CoroutineContext
) {
    OrderApprovalPublicationCoordinator.publishValidateTerminal(database, detail, token, source, parentRevision, execution)
    if (approved) {
            // check throws IllegalStateException when notifyApprovalResult returns false, which
            // skips the source validation at the end. The validateExecution callback repeats the
            // same terminal validation with the same arguments.
            check(
                OrderSyncBridge.notifyApprovalResult(
                    detailId = detailId,
                    approved = true,
                    orderId = orderId,
                    expectedShopToken = token,
                    validateExecution = {
                        OrderApprovalPublicationCoordinator.publishValidateTerminal(database, detail, token, source, parentRevision, execution)
                    }
                )
            ) { "审核续跑监听未全部完成 detail=$detail" }
    }
    OrderApprovalPublicationCoordinator.publishValidateSource(execution, source, token)
}
