/*
 * Stores a per-shop, per-order "RETAINED" marker for voided orders in the core key-value table,
 * keyed by shop and order id. Reads check that the shop scope is unchanged both before and after
 * the lookup. Writes must run inside an open transaction and carry a scope token.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 保留作废业务单据使用的独立控制状态存储。
 */
object RetainedOrderVoidStore {
    private fun key(shopId: Long, orderId: Long): String = "order_void_retained:$shopId:$orderId"

    fun loadOrderIds(
        database: CoreRoomDatabase,
        shopId: Long,
        orderIds: Collection<Long>
    ): Set<Long> {
        ShopDataScope.requireUnchanged(shopId)
        // Duplicate ids collapse, and each key maps back to its order id. Keys are queried in
        // chunks of 300.
        val keyToOrderId = orderIds
            .distinct()
            .associateBy { orderId -> key(shopId, orderId) }
        val rows = keyToOrderId.keys
            .chunked(300)
            .flatMap { chunk -> database.coreKeyValueDao().getByKeys(chunk) }
        // Only rows whose value is exactly "RETAINED" count; ids with no row are simply absent
        // from the result.
        return rows
            .mapNotNull { row ->
                keyToOrderId[row.key]?.takeIf { row.value == "RETAINED" }
            }
            .toSet()
            .also { ShopDataScope.requireUnchanged(shopId) }
    }

    fun contains(database: CoreRoomDatabase, shopId: Long, orderId: Long): Boolean {
        return orderId in loadOrderIds(database, shopId, listOf(orderId))
    }

    internal fun saveInCurrentTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long,
        retained: Boolean
    ) {
        check(database.inTransaction())
        ShopDataScope.requireUnchanged(token)
        require(orderId > 0L)
        // Retaining first calls restoreRetainedVoid on the order row and then writes the marker.
        // Clearing only deletes the key.
        if (retained) {
            database.orderInfoDao().restoreRetainedVoid(orderId, token.shopId)
            database.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(key(token.shopId, orderId), "RETAINED")
            )
        } else {
            database.coreKeyValueDao().deleteByKey(key(token.shopId, orderId))
        }
    }
}
