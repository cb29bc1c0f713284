/*
 * Stores, for each shop and order, the inventory deltas that order consumed, as a JSON value in
 * the core key-value table, and compares two such lists. The key function names the row, row
 * encodes the list, read returns the stored text and decode parses it back after checking it
 * against the same shop and order. difference gives the per-target change from one list to
 * another. read and saveInTransaction first call ShopDataScope.requireUnchanged, and saves must
 * happen inside an open database transaction.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryDelta
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import java.math.BigDecimal

object OrderInventoryConsumptionStore {
    fun key(shopId: Long, orderId: Long): String {
        require(shopId > 0L && orderId > 0L)
        return "order_inventory_consumption_${shopId}_$orderId"
    }

    fun read(database: CoreRoomDatabase, shopId: Long, orderId: Long): String? {
        ShopDataScope.requireUnchanged(shopId)
        return database.coreKeyValueDao().getByKey(key(shopId, orderId))?.value
    }

    fun row(
        shopId: Long,
        orderId: Long,
        consumption: List<GoodsInventoryDelta>,
    ): CoreKeyValueEntity =
        CoreKeyValueEntity(
            key = key(shopId, orderId),
            value = JSONObject().apply {
                put("shopId", shopId)
                put("orderId", orderId)
                put("items", JSON.toJSON(consumption))
            }.toJSONString(),
        )

    fun decode(raw: String, shopId: Long, orderId: Long): List<GoodsInventoryDelta> {
        val root = JSON.parseObject(raw)
        // A stored value whose embedded shop or order id differs from the requested ones is
        // rejected, so one order's row cannot be decoded as another's.
        require(root.getLongValue("shopId") == shopId && root.getLongValue("orderId") == orderId)
        val items = requireNotNull(root.getJSONArray("items")).map { value ->
            val item = value as JSONObject
            GoodsInventoryDelta(
                targetType = GoodsInventoryTargetType.valueOf(item.getString("targetType")),
                targetId = item.getLongValue("targetId"),
                count = requireNotNull(item.getBigDecimal("count")),
            )
        }
        require(items.all { it.targetId > 0L && it.count.signum() >= 0 })
        // Each targetType and targetId pair may occur only once, which matters because
        // difference's associateBy would otherwise keep only the last entry per target.
        require(items.map { it.targetType to it.targetId }.distinct().size == items.size)
        return items
    }

    fun difference(
        before: List<GoodsInventoryDelta>,
        after: List<GoodsInventoryDelta>,
    ): List<GoodsInventoryDelta> {
        val beforeByTarget = before.associateBy { it.targetType to it.targetId }
        val afterByTarget = after.associateBy { it.targetType to it.targetId }
        // Example: before A=2, B=1 and after A=5, C=3 gives A=3, B=-1, C=3, so results may be
        // negative even though stored counts are not.
        return (beforeByTarget.keys + afterByTarget.keys).mapNotNull { target ->
            val delta = (afterByTarget[target]?.count ?: BigDecimal.ZERO) -
                (beforeByTarget[target]?.count ?: BigDecimal.ZERO)
            if (delta.signum() == 0) null else GoodsInventoryDelta(target.first, target.second, delta)
        }
    }

    fun saveInTransaction(
        database: CoreRoomDatabase,
        shopId: Long,
        orderId: Long,
        consumption: List<GoodsInventoryDelta>,
    ) {
        ShopDataScope.requireUnchanged(shopId)
        // Throws IllegalStateException when called outside a transaction.
        check(database.inTransaction())
        database.coreKeyValueDao().insertOrReplace(row(shopId, orderId, consumption))
    }
}
