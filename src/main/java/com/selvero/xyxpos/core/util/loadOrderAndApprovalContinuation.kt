/*
 * Fetches an order detail and its approval continuation by detail id, with both queries filtered
 * by the token's shopId and run inside ShopDataScope.withUnchanged for that token.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderApprovalContinuationEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun loadOrderAndApprovalContinuation(
    continuationToken: ShopDataScopeToken,
    continuationDatabase: CoreRoomDatabase,
    detailId: Long
): Pair<OrderInfoDetailEntity, OrderApprovalContinuationEntity>? {
    return ShopDataScope.withUnchanged(continuationToken) {
        // If either row is missing, the labeled return makes the whole function yield null, so
        // callers never receive a half-filled pair.
        val detail = continuationDatabase.orderInfoDetailDao()
            .getById(detailId, continuationToken.shopId)
            ?: return@withUnchanged null
        val continuation = continuationDatabase.orderApprovalContinuationDao()
            .getByDetailId(detailId, continuationToken.shopId)
            ?: return@withUnchanged null
        detail to continuation
    }
}
