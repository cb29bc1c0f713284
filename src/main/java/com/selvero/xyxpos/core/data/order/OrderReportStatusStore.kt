/*
 * Marks a stored order as reported inside a shop-scoped transaction. Both the read and the update
 * are filtered by the expected token's shopId, so rows of other shops stay unchanged. markReported
 * reduces the detailed result to whether the order still exists.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 订单上报状态只在门店边界匹配生效，不触达其它门店或缺失记录。
 */
object OrderReportStatusStore {

    /**
     * 返回门店订单是否仍存在；缺失通常代表已被作废并清理。
     */
    fun markReported(database: CoreRoomDatabase, orderId: Long, expectedShopToken: ShopDataScopeToken): Boolean {
        return markReportedResult(database, orderId, expectedShopToken).exists
    }

    /**
     * 已上报的本地订单只需确认仍属于当前门店。
     */
    internal fun markReportedResult(
        database: CoreRoomDatabase,
        orderId: Long,
        expectedShopToken: ShopDataScopeToken,
    ): OrderReportMarkResult {
        // Ids of zero or below skip the database and count as missing.
        if (orderId <= 0L) return OrderReportMarkResult(exists = false, updated = false)
        // Passes an empty origin check, so only the shop token bounds this transaction.
        return ShopScopedDatabaseTransaction.run(database, expectedShopToken, validateOrigin = {}) {
            val dao = database.orderInfoDao()
            val order = dao.getByIdForShop(orderId, expectedShopToken.shopId)
            // A missing row is never updated and is reported as no longer existing for this
            // shop.
            if (order == null) {
                return@run OrderReportMarkResult(
                    exists = false,
                    updated = false,
                )
            }
            // An order that is already reported counts as present but not updated, so repeated
            // calls have no further effect.
            if (order.reported) {
                return@run OrderReportMarkResult(exists = true, updated = false)
            }
            val updated = dao.updateReported(orderId, expectedShopToken.shopId, true) > 0
            // If the update changes no row, the order is also reported as missing.
            OrderReportMarkResult(exists = updated, updated = updated)
        }
    }
}
