/*
 * Keeps per-shop key-value rows that mark an order as needing sync, keyed by shop and order ID,
 * with the order revision as the value. markInCurrentTransaction builds a marker and passes it to
 * the caller's write callback, unless withoutMarking is active on the current thread. scan reads
 * one shop's rows into sorted markers and corrupt entries. clearIfVersion deletes a marker only
 * while its row is unchanged.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object OrderSyncRequiredMarkerStore {

    private const val KEY_PREFIX = "order_sync_required:"

    private val suppressionDepth = ThreadLocal<Int>()

    fun <T> withoutMarking(block: () -> T): T {
        val previous = suppressionDepth.get() ?: 0
        suppressionDepth.set(previous + 1)
        return try {
            block()
        } finally {
            // The outermost call removes the value, which leaves the thread as it was; inner calls
            // restore the outer depth.
            if (previous == 0) {
                suppressionDepth.remove()
            } else {
                suppressionDepth.set(previous)
            }
        }
    }

    internal fun markInCurrentTransaction(order: OrderInfoEntity, write: (OrderSyncRequiredMarker) -> Unit) {
        if ((suppressionDepth.get() ?: 0) > 0) return
        // Orders with no ID or no shop are skipped silently; only an ID that is present but not
        // positive fails.
        val orderId = order.id ?: return
        val shopId = order.deptId ?: return
        require(orderId > 0L) { "订单同步标记缺少有效订单 ID" }
        ShopDataScope.requireUnchanged(shopId)
        // A missing or negative revision is stored as 0.
        write(
            OrderSyncRequiredMarker(
                orderId = orderId,
                shopId = shopId,
                revision = (order.revision ?: 0).coerceAtLeast(0),
            ),
        )
    }

    internal fun markerKey(shopId: Long, orderId: Long): String = "$KEY_PREFIX$shopId:$orderId"

    /**
     * The trailing colon keeps shop 7 from matching the keys of shop 70.
     */
    internal fun keyPrefix(shopId: Long): String = "$KEY_PREFIX$shopId:"

    fun scan(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit = {},
    ): OrderSyncRequiredMarkerScan {
        // Origin and shop binding are checked both before and after the read, so a scope change
        // during the read fails the scan.
        validateOrigin()
        ShopDataScope.requirePublishedBinding(token)
        val shopId = token.shopId
        val markers = mutableListOf<OrderSyncRequiredMarker>()
        val invalid = mutableListOf<OrderSyncRequiredMarkerCorruption>()
        database.coreKeyValueDao().getByKeyPrefix(keyPrefix(shopId)).forEach { item ->
            val marker = parse(key = item.key, value = item.value)
            if (marker != null && marker.shopId == shopId) {
                markers += marker
            } else {
                // A corrupt row still reports its last key segment as the order ID when that
                // segment is a positive number.
                invalid += OrderSyncRequiredMarkerCorruption(
                    key = item.key,
                    orderId = item.key.substringAfterLast(':').toLongOrNull()?.takeIf { it > 0L },
                    rawValue = item.value,
                )
            }
        }
        validateOrigin()
        ShopDataScope.requirePublishedBinding(token)
        return OrderSyncRequiredMarkerScan(
            markers = markers.sortedWith(
                compareBy(OrderSyncRequiredMarker::revision, OrderSyncRequiredMarker::orderId),
            ),
            corruptions = invalid.sortedBy { it.key },
        )
    }

    internal fun parse(key: String, value: String): OrderSyncRequiredMarker? {
        if (!key.startsWith(KEY_PREFIX)) return null
        // Example: key order_sync_required:7:42 with value 3 gives shop 7, order 42, revision 3;
        // an extra segment or a non-positive number gives null.
        val segments = key.removePrefix(KEY_PREFIX).split(':')
        if (segments.size != 2) return null
        val shopId = segments[0].toLongOrNull()?.takeIf { it > 0L } ?: return null
        val orderId = segments[1].toLongOrNull()?.takeIf { it > 0L } ?: return null
        val revision = value.toIntOrNull()?.takeIf { it >= 0 } ?: return null
        return OrderSyncRequiredMarker(orderId = orderId, shopId = shopId, revision = revision)
    }

    fun clearIfVersion(
        database: CoreRoomDatabase,
        marker: OrderSyncRequiredMarker,
        expectedShopToken: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ): Boolean {
        require(marker.shopId == expectedShopToken.shopId)
        return ShopScopedDatabaseTransaction.run(database, expectedShopToken, validateOrigin) {
            // The delete matches both key and value, so it removes the row only if the row still
            // holds this marker's value. A marker rewritten with another value in the meantime
            // stays, and false is returned.
            database.coreKeyValueDao().deleteByKeyAndValue(marker.key, marker.value) == 1
        }
    }

    /**
     * A marker at revision 5 is covered by snapshot 5 or later but not by 4; a negative marker
     * revision is never covered.
     */
    fun snapshotCovers(markerRevision: Int, snapshotRevision: Int): Boolean =
        markerRevision >= 0 && snapshotRevision >= markerRevision
}
