/*
 * Holds one process-wide KDS screen snapshot so a reopened screen can show its last state at once.
 * update stores it only when the shop is still in scope and the revision is current, and it
 * rejects data from another shop. peek returns the snapshot only while the shop, the revision and
 * the display-time check all still match. On null, callers need another source.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.kds.bean.KdsOrderSelectionUiState
import com.selvero.xyxpos.kds.bean.KdsScreenUiState
import com.selvero.xyxpos.kds.bean.KdsServiceFilterType
import com.selvero.xyxpos.kds.bean.KdsSourceSnapshot

object KdsRuntimeCache {
    /**
     * Volatile so that a snapshot written on one thread is visible to peek on another.
     */
    @Volatile
    private var cachedSnapshot: KdsRuntimeSnapshot? = null

    fun peek(): KdsRuntimeSnapshot? {
        val expectedShopId = ShopDataScope.currentShopIdOrNull() ?: return null
        val snapshot = cachedSnapshot ?: return null
        if (snapshot.shopId != expectedShopId ||
            snapshot.revision != KdsRuntimeRevision.current() ||
            !snapshot.canDisplayAt(System.currentTimeMillis())
        ) {
            return null
        }
        return snapshot
    }

    fun update(
        sourceSnapshot: KdsSourceSnapshot,
        screenUiState: KdsScreenUiState,
        selectedServiceFilter: KdsServiceFilterType,
        expectedRevision: KdsRuntimeRevision,
        expectedShopId: Long = ShopDataScope.requireCurrentShopId()
    ) {
        // A stale revision or an out-of-scope shop drops the write silently instead of caching
        // outdated data.
        if (
            !ShopDataScope.contains(expectedShopId) ||
            expectedRevision != KdsRuntimeRevision.current()
        ) {
            return
        }
        // Data from mixed shops fails with IllegalArgumentException instead of being cached.
        require(sourceSnapshot.orders.all { it.deptId == expectedShopId }) {
            "KDS订单快照包含其它店铺数据"
        }
        require(sourceSnapshot.goodsItems.all { it.deptId == expectedShopId }) {
            "KDS菜品快照包含其它店铺数据"
        }
        require(sourceSnapshot.batches.all { it.deptId == expectedShopId }) {
            "KDS批次快照包含其它店铺数据"
        }
        // Selection, running action and error are cleared so a restored screen starts without
        // transient state.
        cachedSnapshot = KdsRuntimeSnapshot(
            shopId = expectedShopId,
            sourceSnapshot = sourceSnapshot,
            screenUiState = screenUiState.copy(
                orderSelectionState = KdsOrderSelectionUiState(),
                actionRunning = false,
                contentReady = true,
                loadErrorMessage = null
            ),
            selectedServiceFilter = selectedServiceFilter,
            revision = expectedRevision
        )
    }
}
