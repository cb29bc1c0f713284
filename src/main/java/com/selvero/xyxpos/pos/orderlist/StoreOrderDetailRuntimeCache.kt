/*
 * Caches order details for one active shop at a time, and serves an entry only while its stored
 * data, list and presentation revisions still match the current ones. synchronizeList installs the
 * shop's order list snapshot, which every other call needs before it accepts an order.
 * captureRevision hands out a token before a remote read, and put stores the result only if that
 * token still matches. Invalidations and list revision changes bump per-order data revisions, so
 * stale tokens and entries are rejected. Public methods hold the instance lock, and the *Locked
 * helpers assume it is held.
 */
package com.selvero.xyxpos.pos.orderlist

/**
 * 订单详情运行期缓存，使用订单内容修订控制 peek，防止数据变化后继续展示旧详情。
 */
class StoreOrderDetailRuntimeCache<T>(
    private val maxSize: Int,
    private val presentationRevision: () -> Long = { 0L }
) {
    // Records the revisions in force when the value was stored; each read compares them against
    // the live values.
    private data class CacheEntry<T>(
        val value: T,
        val dataRevision: Long,
        val listRevision: Long,
        val presentationRevision: Long
    )

    private var activeShopId: Long? = null
    private var hasListSnapshot = false
    private var nextRevision = 1L
    // Maps order id to the revision from the last synchronized list; an order absent here is not
    // tracked at all.
    private val listRevisionByOrderId = linkedMapOf<Long, Long>()
    // Maps order id to a locally issued data revision. It is created lazily on first capture or
    // put, and bumped on invalidation.
    private val dataRevisionByOrderId = mutableMapOf<Long, Long>()
    // 访问顺序的 LinkedHashMap，淘汰时移除最久未访问的条目
    private val entries = LinkedHashMap<Long, CacheEntry<T>>(16, 0.75f, true)

    init {
        require(maxSize > 0) { "maxSize must be positive" }
    }

    @Synchronized
    fun resetShop(shopId: Long?) {
        // Non-positive shop ids reset to no active shop, so nothing is tracked until a list is
        // synchronized for a positive shop id.
        resetShopLocked(shopId?.takeIf { it > 0L })
    }

    @Synchronized
    fun synchronizeList(
        shopId: Long,
        orderRevisions: Map<Long, Long>
    ) {
        if (shopId <= 0L) return
        // A different shop wipes all state first; the same shop keeps its entries and data
        // revisions.
        switchShopLocked(shopId)
        // This must run before the list map is replaced below, because it compares against the
        // previous snapshot. Example: old 7→3, new 7→4 invalidates order 7. Orders new to this
        // snapshot have no previous revision and are left alone.
        val revisionChangedOrderIds = orderRevisions.entries
            .filter { (orderId, listRevision) ->
                val previousRevision = listRevisionByOrderId[orderId]
                previousRevision != null && previousRevision != listRevision
            }
            .mapTo(linkedSetOf()) { (orderId, _) -> orderId }
        revisionChangedOrderIds.forEach(::invalidateOrderLocked)

        // Orders missing from the new list lose both their entry and their data revision.
        entries.keys.removeAll { orderId -> orderId !in orderRevisions }
        dataRevisionByOrderId.keys.removeAll { orderId -> orderId !in orderRevisions }

        listRevisionByOrderId.clear()
        listRevisionByOrderId.putAll(orderRevisions)
        hasListSnapshot = true
        trimToCapacityLocked()
    }

    /**
     * 远程请求前捕获门店与订单修订号；修订号与绑定信息会一起校验，避免跨店或跨订单错位写入。
     */
    @Synchronized
    fun captureRevision(shopId: Long, orderId: Long): StoreOrderDetailRevisionToken? {
        if (!isTrackedOrderLocked(shopId, orderId)) {
            return null
        }
        // Since the data revision is created here or in put and kept afterwards, a later put for
        // this order compares against the same number unless invalidation bumped it.
        val revision = dataRevisionByOrderId.getOrPut(orderId) { takeNextRevisionLocked() }
        return StoreOrderDetailRevisionToken(
            shopId = shopId,
            orderId = orderId,
            revision = revision,
            presentationRevision = presentationRevision()
        )
    }

    @Synchronized
    fun put(
        shopId: Long,
        orderId: Long,
        value: T,
        expectedRevision: StoreOrderDetailRevisionToken? = null
    ): Boolean {
        if (!isTrackedOrderLocked(shopId, orderId)) {
            return false
        }
        val revision = dataRevisionByOrderId.getOrPut(orderId) { takeNextRevisionLocked() }
        // A token from another shop or order, or one whose revision was bumped while the request
        // ran, rejects the write. Example: capture gives 5, invalidate moves it to 9, and put with
        // that token returns false.
        if (
            expectedRevision != null &&
            (
                expectedRevision.shopId != shopId ||
                    expectedRevision.orderId != orderId ||
                    expectedRevision.revision != revision
                )
        ) {
            return false
        }
        val listRevision = listRevisionByOrderId[orderId] ?: return false
        entries[orderId] = CacheEntry(
            value = value,
            dataRevision = revision,
            listRevision = listRevision,
            presentationRevision = expectedRevision?.presentationRevision ?: presentationRevision()
        )
        trimToCapacityLocked()
        return true
    }

    /**
     * 只读取缓存中的订单事实，不判断展示修订。
     */
    @Synchronized
    fun peekOrderFacts(shopId: Long, orderId: Long): T? {
        if (!isTrackedOrderLocked(shopId, orderId)) {
            return null
        }
        // Reading through the access-ordered map also marks the entry as recently used for
        // eviction.
        val entry = entries[orderId] ?: return null
        // An entry whose data or list revision no longer matches is dropped on read, so later
        // reads stop at the lookup above.
        val currentRevision = dataRevisionByOrderId[orderId] ?: return null.also {
            entries.remove(orderId)
        }
        if (entry.dataRevision != currentRevision) {
            entries.remove(orderId)
            return null
        }
        val currentListRevision = listRevisionByOrderId[orderId] ?: return null.also {
            entries.remove(orderId)
        }
        if (entry.listRevision != currentListRevision) {
            entries.remove(orderId)
            return null
        }
        return entry.value
    }

    @Synchronized
    fun peek(shopId: Long, orderId: Long): T? {
        val value = peekOrderFacts(shopId, orderId) ?: return null
        // peekOrderFacts runs under the same reentrant lock. The entry is read again to check its
        // presentation revision, and a mismatch returns null without evicting it.
        val entry = entries[orderId] ?: return null
        if (entry.presentationRevision != presentationRevision()) {
            return null
        }
        return value
    }

    /**
     * invalidation 只能推进当前激活店的修订号。
     */
    @Synchronized
    fun invalidate(
        shopId: Long,
        changedOrderIds: Set<Long>?
    ) {
        if (shopId <= 0L || activeShopId != shopId) return
        if (changedOrderIds == null) {
            // A full invalidation drops every entry and gives each order that has a data revision
            // a new one, so every outstanding token fails in put.
            entries.clear()
            dataRevisionByOrderId.keys.toList().forEach { orderId ->
                dataRevisionByOrderId[orderId] = takeNextRevisionLocked()
            }
            return
        }
        changedOrderIds.forEach { orderId ->
            if (orderId > 0L) {
                invalidateOrderLocked(orderId)
            }
        }
    }

    private fun isTrackedOrderLocked(shopId: Long, orderId: Long): Boolean {
        return shopId > 0L &&
            orderId > 0L &&
            activeShopId == shopId &&
            hasListSnapshot &&
            listRevisionByOrderId.containsKey(orderId)
    }

    private fun switchShopLocked(shopId: Long?) {
        if (activeShopId == shopId) {
            return
        }
        resetShopLocked(shopId)
    }

    private fun resetShopLocked(shopId: Long?) {
        activeShopId = shopId
        hasListSnapshot = false
        entries.clear()
        dataRevisionByOrderId.clear()
        listRevisionByOrderId.clear()
    }

    private fun invalidateOrderLocked(orderId: Long) {
        entries.remove(orderId)
        if (dataRevisionByOrderId.containsKey(orderId)) {
            dataRevisionByOrderId[orderId] = takeNextRevisionLocked()
        }
    }

    private fun trimToCapacityLocked() {
        while (entries.size > maxSize) {
            // With access order, the first entry is the least recently used. Example with maxSize
            // 2: put A, put B, peek A, then put C evicts B.
            val eldest = entries.entries.firstOrNull() ?: return
            entries.remove(eldest.key)
        }
    }

    private fun takeNextRevisionLocked(): Long {
        val revision = nextRevision
        // Wraps to 1 after Long.MAX_VALUE so revisions stay positive. The counter is not reset
        // with the shop, so revisions keep rising across shops.
        nextRevision = if (revision == Long.MAX_VALUE) 1L else revision + 1L
        return revision
    }
}
