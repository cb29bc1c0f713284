/*
 * Keeps one published set of goods-management pages for the current shop. The set is valid only
 * while its goods and inventory revisions equal the revisions the two managers report now.
 * getOrBuild first checks the cache without locking. On a miss it waits on a mutex so only one
 * caller loads at a time. Inside the lock it checks again, loads, publishes through update, and
 * returns the result. publishedState is replaced as a whole object, so a reader sees a shop id and
 * pages from the same update.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreFlowTrace
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object GoodsManageRuntimeCache {
    private val buildMutex = Mutex()

    @Volatile
    private var publishedState: GoodsManageRuntimeCacheState = GoodsManageRuntimeCacheState()

    /**
     * Returns null when the shop is out of scope, nothing is published, another shop's pages are
     * held, or either revision has moved. For example, pages built at goods revision 5 stop
     * matching once the manager reports 6.
     */
    fun peek(shopId: Long?): GoodsManageRuntimePages? {
        if (!ShopDataScope.contains(shopId)) return null
        val expectedShopId = ShopDataScope.requireCurrentShopId()
        val state = publishedState
        val pages = state.pages ?: return null
        return pages.takeIf {
            state.shopId == expectedShopId &&
                it.goodsRevision == GoodsInfoManager.cacheState.revision &&
                it.inventoryRevision == GoodsInventoryManager.cacheRevision()
        }
    }

    fun update(shopId: Long?, pages: GoodsManageRuntimePages) {
        if (!ShopDataScope.contains(shopId)) return
        val expectedShopId = ShopDataScope.requireCurrentShopId()
        // Stale pages are dropped silently, so a slow load that raced a data change is never
        // published.
        if (pages.goodsRevision != GoodsInfoManager.cacheState.revision) return
        if (pages.inventoryRevision != GoodsInventoryManager.cacheRevision()) return
        publishedState = GoodsManageRuntimeCacheState(
            shopId = expectedShopId,
            pages = pages.copy(
                contentReady = true,
                refreshing = false,
                loadErrorMessage = null,
            ),
        )
    }

    suspend fun getOrBuild(shopId: Long?): GoodsManageRuntimePages {
        val trace = CoreFlowTrace.current()
        peek(shopId)?.let {
            trace?.event("goods.cache.hit", "shopId=$shopId")
            return it
        }
        val waitStartedAt = System.nanoTime()
        trace?.event("goods.cache.miss_wait_mutex", "shopId=$shopId")
        buildMutex.withLock {
            trace?.event(
                "goods.cache.mutex_acquired",
                "costMs=${(System.nanoTime() - waitStartedAt) / 1_000_000}",
            )
            // Another caller may have built the pages while this one waited for the lock.
            peek(shopId)?.let { return it }
            val pages = loadGoodsManageRuntimePages().copy(
                contentReady = true,
                refreshing = false,
                loadErrorMessage = null,
            )
            update(shopId, pages)
            // If update rejected the pages because a revision changed during the load, the caller
            // still gets the loaded pages, but nothing is cached.
            return peek(shopId) ?: pages
        }
    }

    suspend fun warm() {
        // The current shop id, possibly null, goes through getOrBuild's scope checks unchanged.
        getOrBuild(ShopDataScope.currentShopIdOrNull())
    }

    private data class GoodsManageRuntimeCacheState(
        val shopId: Long? = null,
        val pages: GoodsManageRuntimePages? = null,
    )
}
