/*
 * Reschedules publication for each detail the DAO returns as an unpublished approval terminal for
 * the token's shop. requireCurrent is called before the query, after it and before each schedule,
 * so a stale source stops the loop.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

fun recoverUnpublished(
    source: BackendOrderRecoverySource,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken
) {
    source.requireCurrent()
    val terminals = database.orderInfoDetailDao()
        .getUnpublishedApprovalTerminals(token.shopId)
    source.requireCurrent()
    terminals.forEach { detail ->
        source.requireCurrent()
        OrderApprovalPublicationCoordinator.schedule(
            database = database,
            detailId = requireNotNull(detail.id),
            orderId = detail.orderId,
            token = token,
            originalSource = source,
            orderRevisionAlreadyAdvanced = false
        )
    }
}
