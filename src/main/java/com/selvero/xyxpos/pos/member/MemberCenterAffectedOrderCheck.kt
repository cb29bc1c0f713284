/*
 * Reports whether any of the given orders, looked up only within the token's shop, has the given
 * member as its vipMemId.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * An empty set returns false, and any stops at the first matching chunk, so 650 ids take at most
 * three queries of 300, 300 and 50.
 */
internal suspend fun memberCenterAffectedOrderCheck(
    orderIds: Set<Long>,
    token: ShopDataScopeToken,
    memberId: Long
): Boolean {
    // Look up the orders in batches of 300 ids
    return orderIds.toList()
        .chunked(300)
        .any { chunk ->
            CoreDatabaseManager.database.orderInfoDao()
                .getByIdsForShop(
                    ids = chunk,
                    shopId = token.shopId
                )
                .any { it.vipMemId == memberId }
        }
}
