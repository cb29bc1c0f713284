/*
 * Caches the last loaded start-order and order page UI states in memory, so a page can show them
 * at once when it is reopened. Each cache is an immutable map held in a volatile field: the
 * synchronized update methods swap in a new map, and the peek methods read it without locking. An
 * order snapshot is stored and returned only while its shop token and its master-data and
 * settlement revisions still match, and while that order has not changed since its read revision.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState

internal object OrderPageRuntimeCache {
    @Volatile
    private var startPageByShopId: Map<Long, StartOrderPageCachedSnapshot> = emptyMap()

    @Volatile
    private var orderPageByOrderKey: Map<String, OrderPageCachedSnapshot> = emptyMap()

    /**
     * Start page snapshots are keyed by shop only; the table name and the logged-in staff fields
     * are filled in fresh on every read.
     */
    fun peekStartPage(tableName: String): StartOrderPageUiState? {
        val shopId = currentShopId() ?: return null
        val snapshot = startPageByShopId[shopId] ?: return null
        if (!snapshot.source.isCurrent) return null
        val loginSession = PosStaffSession.peekCurrentLoginSession()
        return snapshot.uiState.copy(
            tableName = tableName,
            waiterName = loginSession?.staffName.orEmpty(),
            openDeskInfo = StartOrderOpenDeskInfoUiState(
                serviceStaffId = loginSession?.staffId?.takeIf { it > 0L },
                serviceStaffText = loginSession?.staffName.orEmpty(),
            ),
        )
    }

    fun peekOrderPage(orderId: Long?): OrderPageUiState? {
        val shopId = currentShopId() ?: return null
        // A null, zero or negative id is never cached, so it always misses.
        val normalizedOrderId = orderId?.takeIf { it > 0L } ?: return null
        // Keys join shop id and order id with a colon; for example, shop 12 with order 345 gives
        // "12:345".
        val snapshot = orderPageByOrderKey[cacheKey(shopId, normalizedOrderId)] ?: return null
        if (snapshot.source.shopToken != ShopDataScope.captureToken()) return null
        if (snapshot.uiState.orderId != normalizedOrderId) return null
        if (snapshot.source.masterDataRevision != OrderSyncBridge.currentMasterDataRevision()) return null
        if (snapshot.source.settlementConfigRevision != OrderSyncBridge.currentSettlementConfigRevision()) return null
        val currentOrderRevision = OrderSyncBridge.currentOrderRevision()
        // An older snapshot is still usable when this order was not changed since it was captured.
        if (snapshot.source.orderDataRevision != currentOrderRevision) {
            // A null result counts as a miss. For example, a snapshot read at revision 5 is still
            // returned at current revision 8 when only orders 7 and 9 changed in between and this
            // order is 345.
            val changedOrderIds = OrderSyncBridge.changedOrderIdsSince(
                expectedShopId = shopId,
                fromRevision = snapshot.source.orderDataRevision,
                toRevision = currentOrderRevision,
            ) ?: return null
            if (normalizedOrderId in changedOrderIds) return null
        }
        return snapshot.uiState
    }

    /**
     * Clears the waiter name and open-desk info before storing, because peekStartPage refills them
     * from the current login.
     */
    @Synchronized
    fun updateStartPage(
        uiState: StartOrderPageUiState,
        source: StartOrderPageReadSource,
    ) {
        if (!source.isCurrent) return
        startPageByShopId = startPageByShopId + (
            source.shopToken.shopId to StartOrderPageCachedSnapshot(
                uiState = uiState.copy(
                    openDeskInfo = StartOrderOpenDeskInfoUiState(),
                    waiterName = "",
                ),
                source = source,
            )
        )
    }

    @Synchronized
    fun updateOrderPage(
        orderId: Long?,
        uiState: OrderPageUiState,
        expectedShopId: Long = ShopDataScope.requireCurrentShopId(),
        source: OrderPageReadSource,
    ) {
        ShopDataScope.requireUnchanged(expectedShopId)
        val normalizedOrderId = orderId?.takeIf { it > 0L } ?: return
        // A source from a different shop than expected throws IllegalArgumentException instead of
        // being ignored.
        require(source.shopToken.shopId == expectedShopId)
        // These checks mirror peekOrderPage, so a snapshot that is already stale at write time is
        // never stored.
        if (source.shopToken != ShopDataScope.captureToken()) return
        if (uiState.orderId != normalizedOrderId) return
        if (source.masterDataRevision != OrderSyncBridge.currentMasterDataRevision()) return
        if (source.settlementConfigRevision != OrderSyncBridge.currentSettlementConfigRevision()) return
        val currentOrderRevision = OrderSyncBridge.currentOrderRevision()
        if (source.orderDataRevision != currentOrderRevision) {
            val changedOrderIds = OrderSyncBridge.changedOrderIdsSince(
                expectedShopId = expectedShopId,
                fromRevision = source.orderDataRevision,
                toRevision = currentOrderRevision,
            ) ?: return
            if (normalizedOrderId in changedOrderIds) return
        }
        // Builds a new map instead of mutating the old one, so lock-free readers always see a
        // complete map.
        orderPageByOrderKey = orderPageByOrderKey + (
            cacheKey(expectedShopId, normalizedOrderId) to OrderPageCachedSnapshot(
                uiState = uiState,
                source = source,
            )
        )
    }

    private fun currentShopId(): Long? = ShopDataScope.currentShopIdOrNull()

    /**
     * businessId is the order id at both call sites.
     */
    private fun cacheKey(
        shopId: Long,
        businessId: Long,
    ): String = "$shopId:$businessId"
}
