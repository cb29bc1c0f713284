/*
 * Keeps in-memory caches for the store order list screen: one list snapshot entry, a filter index
 * built from that snapshot, and a bounded cache of per-order detail states. Each list entry is
 * tagged with a shop id, an order sync revision, a pricing revision and a query window token for
 * the shop's local day, and readers accept it only while those tags still equal the live values.
 * Writers check their expected tags before publishing and again afterwards, and return false when
 * any tag has moved. The filter index is built lazily under a coroutine mutex. A built index is
 * published only if no invalidation bumped filterIndexRevision during the load.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderFilterUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListStableIndexUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatusFilterUiState

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.TimeZone

internal object StoreOrderRuntimeData {
    private const val DETAIL_UI_STATE_CACHE_MAX_SIZE = 24

    /**
     * Serializes filter index loads in ensureFilterIndex, so concurrent callers for the same list
     * snapshot build the index at most once between invalidations.
     */
    private val filterIndexMutex = Mutex()
    /**
     * Read without a lock by the peek and check methods, and assigned only inside synchronized
     * methods; volatile makes each new entry visible to those lock-free readers.
     */
    @Volatile
    private var listCacheEntry: StoreOrderListCacheEntry? = null
    @Volatile
    private var cachedFilterIndex: StoreOrderFilterIndex? = null
    /**
     * Counter bumped by every invalidation; ensureFilterIndex records it before a load and drops
     * the result if the value differs afterwards.
     */
    @Volatile
    private var filterIndexRevision: Long = 0L
    /**
     * The pricing revision is passed as a function reference, not a fixed value, so the cache can
     * read the live revision whenever it calls it.
     */
    private val detailCache = StoreOrderDetailRuntimeCache<StoreOrderDetailUiState>(
        maxSize = DETAIL_UI_STATE_CACHE_MAX_SIZE,
        presentationRevision = ::currentStoreOrderPricingRevision
    )

    /**
     * Builds a state with one tab per visible status, each with count 0 and only ALL selected; it
     * serves as the fallback for full loads and the warm-up.
     */
    fun emptyListUiState(contentReady: Boolean = false): StoreOrderListUiState {
        return StoreOrderListUiState(
            businessDateText = "",
            filterTabs = StoreOrderStatus.visibleFilterStatuses.map { status ->
                StoreOrderStatusFilterUiState(
                    status = status,
                    count = 0,
                    selected = status == StoreOrderStatus.ALL
                )
            },
            selectedStatus = StoreOrderStatus.ALL,
            orders = emptyList(),
            orderDetails = emptyList(),
            selectedOrder = null,
            filterState = StoreOrderFilterUiState(
                keyword = "",
                selectedOrderStatus = StoreOrderStatus.ALL,
            ),
            contentReady = contentReady
        )
    }

    /**
     * Checks only the shop, not any revision, so the entry returned may be stale;
     * storeListCacheEntry uses this only to learn whether any snapshot exists for the shop.
     */
    fun peekListCacheEntry(shopId: Long?): StoreOrderListCacheEntry? {
        val targetShopId = shopId?.takeIf { it > 0L } ?: return null
        val entry = listCacheEntry
        return entry?.takeIf { it.shopId == targetShopId }
    }

    /**
     * Compares against the given shop id rather than the live shop scope, and runs without the
     * lock; a null, zero or negative id gives false.
     */
    fun isListUiStateCurrent(shopId: Long?): Boolean {
        val targetShopId = shopId?.takeIf { it > 0L } ?: return false
        val entry = listCacheEntry ?: return false
        return entry.shopId == targetShopId &&
            entry.orderRevision == OrderSyncBridge.currentOrderRevision() &&
            entry.pricingRevision == currentStoreOrderPricingRevision() &&
            entry.queryWindowToken == currentStoreOrderQueryWindowToken()
    }

    @Synchronized
    fun isListCacheEntryCurrent(entry: StoreOrderListCacheEntry?): Boolean {
        val currentEntry = listCacheEntry ?: return false
        // Identity check: a caller holding an older entry object gets false even when a newer
        // entry with equal tags has replaced it.
        if (entry == null || currentEntry !== entry) return false
        val shopId = entry.shopId
        return ShopDataScope.currentShopIdOrNull() == shopId &&
            entry.orderRevision == OrderSyncBridge.currentOrderRevision() &&
            entry.pricingRevision == currentStoreOrderPricingRevision() &&
            entry.queryWindowToken == currentStoreOrderQueryWindowToken()
    }

    /**
     * Ignores the order revision and checks only the shop, the pricing and the day window. The
     * caller's token must equal both the cached and the live token, so a token taken before local
     * midnight (for example 19000 when the live value is now 19001) fails.
     */
    fun isListQueryWindowCurrent(shopId: Long?, expectedQueryWindowToken: Long): Boolean {
        val targetShopId = shopId?.takeIf { it > 0L } ?: return false
        val entry = listCacheEntry ?: return false
        return entry.shopId == targetShopId &&
            entry.pricingRevision == currentStoreOrderPricingRevision() &&
            entry.queryWindowToken == expectedQueryWindowToken &&
            expectedQueryWindowToken == currentStoreOrderQueryWindowToken()
    }

    @Synchronized
    fun updateListUiState(
        shopId: Long?,
        uiState: StoreOrderListUiState,
        expectedOrderRevision: Long,
        expectedQueryWindowToken: Long,
        expectedPricingRevision: Long
    ): Boolean {
        // Rejects early when the shop, order revision, pricing revision or day window no longer
        // match what the caller loaded against.
        val targetShopId = shopId?.takeIf { it > 0L } ?: return false
        if (ShopDataScope.currentShopIdOrNull() != targetShopId) return false
        if (OrderSyncBridge.currentOrderRevision() != expectedOrderRevision) return false
        if (currentStoreOrderPricingRevision() != expectedPricingRevision) return false
        if (currentStoreOrderQueryWindowToken() != expectedQueryWindowToken) return false
        val orderSyncRevision = expectedOrderRevision
        val pricingRevision = expectedPricingRevision
        val queryWindowToken = expectedQueryWindowToken
        // The stored copy keeps the list shell and stable index but drops orders, selection and
        // details. It is marked ready and not refreshing, and records the order revision it was
        // built at.
        val sidePanelReadyState = uiState.copy(
            orders = emptyList(),
            selectedOrder = null,
            contentReady = true,
            refreshing = false,
            orderDetails = emptyList(),
            sourceOrderRevision = orderSyncRevision
        )
        val orderRevisions = sidePanelReadyState.stableIndex.orderRevisions
        val previousEntry = listCacheEntry
        val previousOrderRevisions = previousEntry?.uiState?.stableIndex?.orderRevisions
        // Detail states are invalidated only when the same shop moves to a different order
        // revision; a first entry or a shop switch does not trigger this.
        val shouldInvalidateDetail = previousEntry != null &&
            previousEntry.shopId == targetShopId &&
            previousEntry.orderRevision != orderSyncRevision
        // The stable index map is compared by identity: a new map instance means the list was rebuilt.
        if (
            previousEntry == null ||
            previousEntry.shopId != targetShopId ||
            previousOrderRevisions !== orderRevisions ||
            shouldInvalidateDetail
        ) {
            // After this call cachedFilterIndex is null, so the retention step below keeps an
            // index only when none of these conditions held.
            invalidateFilterIndexLocked()
        }
        if (shouldInvalidateDetail) {
            // Asks which orders changed between the old and new revisions, so only those detail
            // states are dropped instead of the whole cache.
            val changedOrderIds = OrderSyncBridge.changedOrderIdsSince(
                expectedShopId = targetShopId,
                fromRevision = requireNotNull(previousEntry).orderRevision,
                toRevision = orderSyncRevision
            )
            detailCache.invalidate(targetShopId, changedOrderIds)
        }
        val retainedFilterIndex = cachedFilterIndex
        cachedFilterIndex = retainedFilterIndex?.takeIf {
            it.matches(
                expectedShopId = targetShopId,
                expectedOrderRevisions = orderRevisions,
                expectedOrderRevision = orderSyncRevision
            )
        }
        // Aligns the detail cache with the order set in the new stable index.
        detailCache.synchronizeList(
            shopId = targetShopId,
            orderRevisions = orderRevisions
        )
        // The live revisions are not guarded by this lock and may have moved during the work
        // above; if they did, nothing is published.
        if (
            ShopDataScope.currentShopIdOrNull() != targetShopId ||
            OrderSyncBridge.currentOrderRevision() != orderSyncRevision ||
            currentStoreOrderPricingRevision() != pricingRevision ||
            currentStoreOrderQueryWindowToken() != queryWindowToken
        ) {
            return false
        }
        // Publishing happens only after all the invalidation above, so a reader never pairs the
        // new entry with an index or details from the previous one.
        listCacheEntry = StoreOrderListCacheEntry(
            shopId = targetShopId,
            uiState = sidePanelReadyState,
            orderRevision = orderSyncRevision,
            pricingRevision = pricingRevision,
            queryWindowToken = queryWindowToken
        )
        // The entry stays stored even if this re-check fails; false only tells the caller its
        // snapshot was already outdated on return.
        return ShopDataScope.currentShopIdOrNull() == targetShopId &&
            OrderSyncBridge.currentOrderRevision() == orderSyncRevision &&
            currentStoreOrderPricingRevision() == pricingRevision &&
            currentStoreOrderQueryWindowToken() == queryWindowToken
    }

    fun peekDetailUiState(
        shopId: Long?,
        orderId: Long?
    ): StoreOrderDetailUiState? {
        val targetShopId = shopId?.takeIf { it > 0L } ?: return null
        val targetOrderId = orderId?.takeIf { it > 0L } ?: return null
        return detailCache.peek(
            shopId = targetShopId,
            orderId = targetOrderId
        )
    }

    /**
     * Same argument rules as peekDetailUiState: non-positive shop or order ids return null without
     * touching the cache.
     */
    fun peekDetailOrderFacts(
        shopId: Long?,
        orderId: Long?
    ): StoreOrderDetailUiState? {
        val targetShopId = shopId?.takeIf { it > 0L } ?: return null
        val targetOrderId = orderId?.takeIf { it > 0L } ?: return null
        return detailCache.peekOrderFacts(
            shopId = targetShopId,
            orderId = targetOrderId
        )
    }

    /**
     * The returned token can be passed back as expectedRevision to updateDetailUiState;
     * non-positive ids give null.
     */
    fun captureDetailRevision(
        shopId: Long?,
        orderId: Long?
    ): StoreOrderDetailRevisionToken? {
        val targetShopId = shopId?.takeIf { it > 0L } ?: return null
        val targetOrderId = orderId?.takeIf { it > 0L } ?: return null
        return detailCache.captureRevision(
            shopId = targetShopId,
            orderId = targetOrderId
        )
    }

    fun updateDetailUiState(
        shopId: Long?,
        detail: StoreOrderDetailUiState,
        expectedRevision: StoreOrderDetailRevisionToken? = null
    ): Boolean {
        val targetShopId = shopId?.takeIf { it > 0L } ?: return false
        // The order id is taken from the detail itself and, unlike the peek paths, is not checked
        // for being positive here.
        return detailCache.put(
            shopId = targetShopId,
            orderId = detail.id,
            value = detail,
            expectedRevision = expectedRevision
        )
    }

    fun invalidateDetailUiStates(shopId: Long?, changedOrderIds: Set<Long>?) {
        val targetShopId = shopId?.takeIf { it > 0L } ?: return
        detailCache.invalidate(targetShopId, changedOrderIds)
    }

    @Synchronized
    fun invalidateFilterIndex(shopId: Long?) {
        val targetShopId = shopId?.takeIf { it > 0L } ?: return
        // Only drops the index when the cached list belongs to that shop, so an event for another
        // shop leaves the current index in place.
        if (listCacheEntry?.shopId == targetShopId) {
            invalidateFilterIndexLocked()
        }
    }

    /**
     * Synchronized so the list entry and cached index are read together, never between a writer's
     * steps. The pricing revision is not checked here, only the shop, order revision, day window
     * and stable index map identity.
     */
    @Synchronized
    fun peekFilterIndex(
        shopId: Long?,
        stableIndex: StoreOrderListStableIndexUiState
    ): StoreOrderFilterIndex? {
        val targetShopId = shopId?.takeIf { it > 0L } ?: return null
        val orderRevisions = stableIndex.orderRevisions
        val orderSyncRevision = OrderSyncBridge.currentOrderRevision()
        val listEntry = listCacheEntry ?: return null
        if (
            listEntry.shopId != targetShopId ||
            listEntry.orderRevision != orderSyncRevision ||
            listEntry.queryWindowToken != currentStoreOrderQueryWindowToken() ||
            listEntry.uiState.stableIndex.orderRevisions !== orderRevisions
        ) {
            return null
        }
        return cachedFilterIndex?.takeIf {
            it.matches(
                expectedShopId = targetShopId,
                expectedOrderRevisions = orderRevisions,
                expectedOrderRevision = orderSyncRevision
            )
        }
    }

    suspend fun ensureFilterIndex(
        shopId: Long?,
        stableIndex: StoreOrderListStableIndexUiState
    ): StoreOrderFilterIndex? {
        val targetShopId = shopId?.takeIf { it > 0L } ?: return null
        val orderRevisions = stableIndex.orderRevisions
        // Fast path without the mutex; most calls end here once the index is built.
        peekFilterIndex(
            shopId = targetShopId,
            stableIndex = stableIndex
        )?.let {
            return it
        }
        return filterIndexMutex.withLock {
            // Checked again after taking the mutex, because another coroutine may have built and
            // published the index while this one waited.
            peekFilterIndex(
                shopId = targetShopId,
                stableIndex = stableIndex
            )?.let {
                return@withLock it
            }
            // Captured before the load so that any invalidation during the load can be detected
            // afterwards.
            val revisionBeforeLoad = filterIndexRevision
            val orderSyncRevision = OrderSyncBridge.currentOrderRevision()
            val listEntry = listCacheEntry
            if (
                listEntry == null ||
                listEntry.shopId != targetShopId ||
                listEntry.orderRevision != orderSyncRevision ||
                listEntry.queryWindowToken != currentStoreOrderQueryWindowToken() ||
                listEntry.uiState.stableIndex.orderRevisions !== orderRevisions
            ) {
                return@withLock null
            }
            // The load runs under the mutex only, not under the object's monitor, so list updates
            // and invalidations can proceed while it runs.
            val loadedIndex = loadStoreOrderFilterIndex(
                expectedShopId = targetShopId,
                orderRevisions = orderRevisions,
                expectedOrderRevision = orderSyncRevision
            )
            ShopDataScope.requireUnchanged(targetShopId)
            // Only publish the loaded index if nothing invalidated it while it was loading.
            synchronized(this) {
                val currentEntry = listCacheEntry
                if (
                    revisionBeforeLoad != filterIndexRevision ||
                    OrderSyncBridge.currentOrderRevision() != orderSyncRevision ||
                    currentEntry == null ||
                    currentEntry.shopId != targetShopId ||
                    currentEntry.orderRevision != orderSyncRevision ||
                    currentEntry.queryWindowToken != currentStoreOrderQueryWindowToken() ||
                    currentEntry.uiState?.stableIndex?.orderRevisions !== orderRevisions
                ) {
                    return@withLock null
                }
                cachedFilterIndex = loadedIndex
                loadedIndex
            }
        }
    }

    @Synchronized
    fun onShopChanged(shopId: Long?) {
        // Clears the list entry and filter index even for a null or non-positive id; the detail
        // cache then gets null as its shop.
        val targetShopId = shopId?.takeIf { it > 0L }
        listCacheEntry = null
        invalidateFilterIndexLocked()
        detailCache.resetShop(targetShopId)
    }

    @Synchronized
    fun markListUiStateVerified(
        shopId: Long?,
        expectedOrderRevision: Long,
        expectedQueryWindowToken: Long,
        expectedPricingRevision: Long
    ): Boolean {
        // Confirms the existing snapshot at new revisions without replacing its UI state; every
        // expected value must match the live state and the entry's shop and day window.
        val targetShopId = shopId?.takeIf { it > 0L } ?: return false
        if (ShopDataScope.currentShopIdOrNull() != targetShopId) return false
        val currentEntry = listCacheEntry ?: return false
        if (currentEntry.shopId != targetShopId) return false
        if (OrderSyncBridge.currentOrderRevision() != expectedOrderRevision) return false
        if (currentStoreOrderPricingRevision() != expectedPricingRevision) return false
        if (
            currentEntry.queryWindowToken != expectedQueryWindowToken ||
            currentStoreOrderQueryWindowToken() != expectedQueryWindowToken
        ) {
            return false
        }
        // No changed-id set is fetched on this path, so a moved order revision drops the filter
        // index and all detail states for the shop.
        if (currentEntry.orderRevision != expectedOrderRevision) {
            invalidateFilterIndexLocked()
            detailCache.invalidate(targetShopId, null)
        }
        if (
            currentEntry.orderRevision != expectedOrderRevision ||
            currentEntry.pricingRevision != expectedPricingRevision
        ) {
            // Re-tags the entry in place; for example, an entry at order revision 5 checked with
            // expected revision 6 is copied with orderRevision 6 and the same UI state.
            listCacheEntry = currentEntry.copy(
                orderRevision = expectedOrderRevision,
                pricingRevision = expectedPricingRevision
            )
        }
        return ShopDataScope.currentShopIdOrNull() == targetShopId &&
            OrderSyncBridge.currentOrderRevision() == expectedOrderRevision &&
            currentStoreOrderPricingRevision() == expectedPricingRevision &&
            currentStoreOrderQueryWindowToken() == expectedQueryWindowToken
    }

    /**
     * Full load of the store order list for [shopId] with [selectedStatus] selected.
     */
    suspend fun loadListUiState(
        shopId: Long?,
        selectedStatus: StoreOrderStatus
    ): StoreOrderListUiState = loadStoreOrderListUiState(
        fallbackState = emptyListUiState(),
        selectedStatus = selectedStatus,
        expectedShopId = requireNotNull(shopId?.takeIf { it > 0L }) { "店内订单列表缺少门店" }
    )

    /**
     * Patches [currentState] with the orders in [changedOrderIds]. When the changes cannot be
     * merged into the shown list (an order left the recent range), the list is loaded in full.
     */
    suspend fun recoverListUiState(
        shopId: Long?,
        currentState: StoreOrderListUiState,
        changedOrderIds: Set<Long>
    ): StoreOrderListUiState {
        // Tries an incremental patch first. A null result means the changes could not be merged,
        // and a full load runs with the current state as its fallback.
        val targetShopId = requireNotNull(shopId?.takeIf { it > 0L }) { "店内订单列表缺少门店" }
        return loadStoreOrderListIncrementalUiState(
            currentState = currentState,
            changedOrderIds = changedOrderIds,
            selectedStatus = currentState.selectedStatus,
            expectedShopId = targetShopId
        ) ?: loadStoreOrderListUiState(
            fallbackState = currentState,
            selectedStatus = currentState.selectedStatus,
            expectedShopId = targetShopId
        )
    }

    /**
     * Publishes a freshly loaded list snapshot, or, when [snapshotChanged] is false, only confirms
     * the cached one at the given revisions. False means the snapshot is already outdated.
     */
    fun storeListCacheEntry(
        shopId: Long?,
        uiState: StoreOrderListUiState,
        expectedOrderRevision: Long,
        expectedQueryWindowToken: Long,
        expectedPricingRevision: Long,
        snapshotChanged: Boolean
    ): Boolean = if (snapshotChanged || peekListCacheEntry(shopId) == null) {
        // With no entry for the shop there is nothing to confirm, so a full publish runs even when
        // snapshotChanged is false.
        updateListUiState(
            shopId = shopId,
            uiState = uiState,
            expectedOrderRevision = expectedOrderRevision,
            expectedQueryWindowToken = expectedQueryWindowToken,
            expectedPricingRevision = expectedPricingRevision
        )
    } else {
        markListUiStateVerified(
            shopId = shopId,
            expectedOrderRevision = expectedOrderRevision,
            expectedQueryWindowToken = expectedQueryWindowToken,
            expectedPricingRevision = expectedPricingRevision
        )
    }

    suspend fun warmListUiState() {
        val warmupShopId = ShopDataScope.requireCurrentShopId()
        // Skips the load when the cached list already matches the current shop and all live
        // revisions.
        if (isListUiStateCurrent(warmupShopId)) return
        // Revisions are captured before loading, so if any of them move during the load,
        // updateListUiState rejects the result; that Boolean result is ignored here.
        val sidePanelOrderRevision = OrderSyncBridge.currentOrderRevision()
        val warmupQueryWindowToken = currentStoreOrderQueryWindowToken()
        val warmupPricingRevision = currentStoreOrderPricingRevision()
        val warmUiState = loadStoreOrderListUiState(
            fallbackState = emptyListUiState(),
            selectedStatus = StoreOrderStatus.ALL,
            expectedShopId = warmupShopId
        )
        ShopDataScope.requireUnchanged(warmupShopId)
        updateListUiState(
            shopId = warmupShopId,
            uiState = warmUiState,
            expectedOrderRevision = sidePanelOrderRevision,
            expectedQueryWindowToken = warmupQueryWindowToken,
            expectedPricingRevision = warmupPricingRevision
        )
    }

    // Drops the cached index and bumps the revision so in-flight loads discard their result.
    private fun invalidateFilterIndexLocked() {
        cachedFilterIndex = null
        // Wraps to 0 instead of overflowing; readers only test the value for equality, so the wrap
        // still counts as a change.
        filterIndexRevision = if (filterIndexRevision == Long.MAX_VALUE) {
            0L
        } else {
            filterIndexRevision + 1L
        }
    }
}

/**
 * One day in milliseconds: 86,400,000.
 */
private const val STORE_ORDER_QUERY_WINDOW_DAY_MILLIS = 24L * 60L * 60L * 1000L

/**
 * Shifts the instant into local time, with daylight saving included through getOffset, and
 * floor-divides by a day to get a local day index. At UTC+8 epoch 0 gives local time 28,800,000
 * and token 0. A local time of -1 gives (-1 - 86,400,000 + 1) / 86,400,000 = -1, where plain
 * division would give 0 and merge two days.
 */
internal fun storeOrderQueryWindowToken(epochMillis: Long, timeZone: TimeZone): Long {
    val localTime = epochMillis + timeZone.getOffset(epochMillis)
    return if (localTime >= 0L) {
        localTime / STORE_ORDER_QUERY_WINDOW_DAY_MILLIS
    } else {
        (localTime - STORE_ORDER_QUERY_WINDOW_DAY_MILLIS + 1L) / STORE_ORDER_QUERY_WINDOW_DAY_MILLIS
    }
}

/**
 * Uses the shop's time zone, so the token changes at the shop's local midnight rather than the
 * device's.
 */
internal fun currentStoreOrderQueryWindowToken(): Long {
    return storeOrderQueryWindowToken(
        epochMillis = System.currentTimeMillis(),
        timeZone = CoreTimeManager.currentShopTimeZone(),
    )
}

/**
 * Adds the master-data and settlement-config revisions into one number; a rise in either one
 * changes the sum that the list cache and the detail cache compare.
 */
internal fun currentStoreOrderPricingRevision(): Long {
    return OrderSyncBridge.currentMasterDataRevision() +
        OrderSyncBridge.currentSettlementConfigRevision()
}
