package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.BusinessDecimalSnapshotEquality
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryLockDao
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreFlowTrace
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GoodsInventoryManager {
    private const val TAG = "GoodsInv"
    private const val TRACE_TAG = "GoodsInvTrace"
    /**
     * 5 × 60,000 = 300,000 ms.
     */
    private const val LOCK_TIMEOUT_MILLIS = 5 * 60_000L
    private val cacheLock = Any()
    private val cacheRequests = AtomicLong()
    private val expiredLockCleanupInProgress = mutableSetOf<Pair<CoreRoomDatabase, ShopDataScopeToken>>()
    private val mutationPublishScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("GoodsInventoryManager"),
    )
    @Volatile
    private var publishedCacheState = GoodsInventoryCacheState()
    private val mutableCacheRevisionFlow = MutableStateFlow(0L)
    val cacheRevisionFlow: StateFlow<Long> = mutableCacheRevisionFlow.asStateFlow()
    private const val MAX_TRACE_ITEM_COUNT = 12

    private val dao: GoodsInventoryDao
        get() = CoreDatabaseManager.getDatabase().goodsInventoryDao()

    private val lockDao: GoodsInventoryLockDao
        get() = CoreDatabaseManager.getDatabase().goodsInventoryLockDao()

    /**
     * Bumping the request number makes every refresh that began before the clear count as older at
     * the request comparison, so none of them can republish the cleared data.
     */
    fun clearMemoryCache() {
        synchronized(cacheLock) {
            publishedCacheState = GoodsInventoryCacheState(
                revision = publishedCacheState.revision + 1L,
                request = cacheRequests.incrementAndGet(),
            )
            mutableCacheRevisionFlow.value = publishedCacheState.revision
        }
    }

    fun refreshCache(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        validateExecution: () -> Unit = {},
    ) {
        // The request number is taken before any database read, so a refresh that started later
        // always outranks this one, even if this one publishes last.
        val request = cacheRequests.incrementAndGet()
        validateExecution()
        ShopDataScope.requireUnchanged(expectedShopToken)
        scheduleExpiredLockCleanup(database, expectedShopToken)
        CoreFlowTrace.sync("inventory.refresh_cache", "shopId=${expectedShopToken.shopId}") {
            val occupancyMap = CoreFlowTrace.sync("inventory.read_occupancy") {
                loadActiveLockOccupancy(database, expectedShopToken.shopId)
            }
            val entities = CoreFlowTrace.sync("inventory.read_entities") {
                database.goodsInventoryDao().getAll(expectedShopToken.shopId)
            }
            // Re-checked after the database reads so data from a switched shop is never mapped or
            // published.
            ShopDataScope.requireUnchanged(expectedShopToken)
            CoreFlowTrace.current()?.event("inventory.map.begin", "rows=${entities.size} occupancy=${occupancyMap.size}")
            // Entities whose snapshot is null stay in the entity maps but have no snapshot entry.
            val snapshots = entities.mapNotNull { entity -> entity.toSnapshot(occupancyMap) }

            // Build maps outside the lock — no shared writes
            val snapshotsMap = snapshots.associateBy { it.cacheKey() }
            val entitiesMap = entities.associateBy { entityKey(it.targetType, it.targetId, it.specId) }
            // Keyed without specId, so when several rows share a target, the last one wins.
            val targetEntitiesMap = entities.associateBy { cacheKey(it.targetType, it.targetId) }

            // Atomic swap of pointer under lock; readers never see partially-built maps
            val lockRequestStartedAt = System.nanoTime()
            var lockAcquiredAt = 0L
            CoreFlowTrace.current()?.event("inventory.cache_lock.wait")
            try {
                ShopDataScope.withUnchanged(expectedShopToken) {
                    validateExecution()
                    synchronized(cacheLock) {
                        lockAcquiredAt = System.nanoTime()
                        // An older refresh finishing after a newer one must not overwrite it. Its
                        // result is dropped, and it only checks that the published state still
                        // comes from the same shop token and database.
                        if (request < publishedCacheState.request) {
                            check(
                                publishedCacheState.sourceToken == expectedShopToken &&
                                    publishedCacheState.sourceDatabase === database,
                            ) {
                                "库存缓存读取已失效 token=$expectedShopToken request=$request current=${publishedCacheState.request}"
                            }
                            return@withUnchanged
                        }
                        // The revision rises only when content differs, so collectors of
                        // cacheRevisionFlow see no change on a refresh that read identical data.
                        // The request number is still recorded.
                        val changed = publishedCacheState.sourceToken != expectedShopToken ||
                            publishedCacheState.sourceDatabase !== database ||
                            !BusinessDecimalSnapshotEquality.same(publishedCacheState.snapshots, snapshotsMap) ||
                            !BusinessDecimalSnapshotEquality.same(publishedCacheState.entitiesByKey, entitiesMap) ||
                            !BusinessDecimalSnapshotEquality.same(publishedCacheState.targetEntitiesByKey, targetEntitiesMap)
                        publishedCacheState = GoodsInventoryCacheState(
                            shopId = expectedShopToken.shopId,
                            revision = publishedCacheState.revision + if (changed) 1L else 0L,
                            snapshots = snapshotsMap,
                            entitiesByKey = entitiesMap,
                            targetEntitiesByKey = targetEntitiesMap,
                            sourceToken = expectedShopToken,
                            sourceDatabase = database,
                            request = request,
                        )
                        if (changed) {
                            mutableCacheRevisionFlow.value = publishedCacheState.revision
                        }
                    }
                }
            } finally {
                // A zero value means the cache lock was never entered, for example because
                // validation threw or the shop changed, so no wait time is traced.
                if (lockAcquiredAt != 0L) {
                    val waitMillis = (lockAcquiredAt - lockRequestStartedAt) / 1_000_000
                    CoreFlowTrace.current()?.event("inventory.cache_lock.acquired", "costMs=$waitMillis")
                }
            }

            val rows = entities.size
            CoreFlowTrace.current()
                ?.event("inventory.map_published", "revision=${publishedCacheState.revision} rows=$rows")
        }
    }

    private fun refreshLockOccupancyCache(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        ShopDataScope.requireUnchanged(token)
        val current = publishedCacheState
        if (current.sourceToken != token || current.sourceDatabase !== database) {
            refreshCache(database, token)
            return
        }

        val request = cacheRequests.incrementAndGet()
        val occupancyMap = loadActiveLockOccupancy(database, token.shopId)
        // Cached entities are reused, so only lock occupancy is reread from the database.
        val snapshots = current.entitiesByKey.values
            .mapNotNull { entity -> entity.toSnapshot(occupancyMap) }
            .associateBy { it.cacheKey() }
        var needsFullRefresh = false
        ShopDataScope.withUnchanged(token) {
            synchronized(cacheLock) {
                // The identity check detects any publish since `current` was read. In that case
                // the occupancy result is discarded and a full refresh runs after the lock is
                // released.
                if (publishedCacheState !== current) {
                    needsFullRefresh = true
                    return@withUnchanged
                }
                val changed = !BusinessDecimalSnapshotEquality.same(current.snapshots, snapshots)
                publishedCacheState = current.copy(
                    revision = current.revision + if (changed) 1L else 0L,
                    snapshots = snapshots,
                    request = request,
                )
                if (changed) {
                    mutableCacheRevisionFlow.value = publishedCacheState.revision
                }
            }
        }
        if (needsFullRefresh) {
            refreshCache(database, token)
        }
    }

    private fun loadActiveLockOccupancy(database: CoreRoomDatabase, shopId: Long): Map<String, BigDecimal> {
        return database.goodsInventoryLockDao()
            .getActiveLockQuantities(expiredLockBoundary(), shopId)
            .sumByInventoryTarget()
            .associate { cacheKey(it.targetType, it.targetId) to it.lockedCount.coerceAtLeast(BigDecimal.ZERO) }
    }

    private fun currentCacheState(): GoodsInventoryCacheState? {
        val state = publishedCacheState
        // A published state is served only while its source token matches the current shop scope.
        // After a shop switch, readers get null until a refresh for the new token publishes.
        return state.takeIf { it.sourceToken != null && it.sourceToken == ShopDataScope.captureTokenOrNull() }
    }

    /**
     * 仅在缓存已完成首刷后，库存读取才参与业务判断。
     */
    fun isCacheReady(): Boolean = currentCacheState() != null

    fun cacheRevision(): Long = currentCacheState()?.revision ?: 0L

    /**
     * 按映射类型和目标ID读取缓存快照。
     */
    fun loadSnapshot(targetType: GoodsInventoryTargetType, targetId: Long): GoodsInventorySnapshot? {
        return currentCacheState()?.snapshots?.get(cacheKey(targetType, targetId))
    }

    fun loadAvailableCount(targetType: GoodsInventoryTargetType, targetId: Long): BigDecimal {
        // A target with no cached snapshot counts as unlimited, and so does every target while the
        // cache is not ready.
        return loadSnapshot(targetType, targetId)?.availableCount ?: GoodsInventoryQuantity.UNLIMITED
    }

    /**
     * 直接从数据库读取指定目标的可售数量，不依赖内存缓存。
     */
    fun readAvailableCounts(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        targets: Collection<Pair<GoodsInventoryTargetType, Long>>,
    ): Map<Pair<GoodsInventoryTargetType, Long>, BigDecimal> {
        ShopDataScope.requireUnchanged(token)
        if (targets.isEmpty()) return emptyMap()
        val uniqueTargets = targets.distinct()
        // Types and ids are queried as separate lists, so rows from other type/id combinations can
        // come back. The exact-pair lookup below ignores them.
        val entitiesByTarget = database.goodsInventoryDao()
            .getByTargets(
                targetTypes = uniqueTargets.map { it.first.value }.distinct(),
                targetIds = uniqueTargets.map { it.second }.distinct(),
                shopId = token.shopId,
            )
            .associateBy { it.targetType to it.targetId }
        val occupancyMap = loadActiveLockOccupancy(database, token.shopId)
        return uniqueTargets.associateWith { target ->
            entitiesByTarget[target.first.value to target.second]
                ?.toSnapshot(occupancyMap)
                ?.availableCount
                ?: GoodsInventoryQuantity.UNLIMITED
        }.also { ShopDataScope.requireUnchanged(token) }
    }

    /**
     * 有规格库存时取各规格可售数量之和（规格缓存不全或含不限量时视为不限量），否则取商品本身库存。
     */
    fun loadProductAvailableCount(
        goodsId: Long,
        specificationTargetIds: Collection<Long> = emptyList(),
    ): BigDecimal {
        val goodsLimit = loadAvailableCount(GoodsInventoryTargetType.GOODS, goodsId)
        val validSpecificationTargetIds = specificationTargetIds
            .filter { it > 0L }
            .distinct()
        if (validSpecificationTargetIds.isEmpty()) return goodsLimit
        val specLimits = validSpecificationTargetIds.mapNotNull { specTargetId ->
            loadSnapshot(GoodsInventoryTargetType.SPEC, specTargetId)
        }
        // When no spec has a snapshot, the goods-level count applies.
        if (specLimits.isEmpty()) return goodsLimit
        // If any listed spec lacks a snapshot, the total is unknown. For example, 3 ids with 2
        // snapshots gives unlimited.
        if (specLimits.size < validSpecificationTargetIds.size) return GoodsInventoryQuantity.UNLIMITED
        // Negative spec availability is treated as unlimited, not summed.
        if (specLimits.any { it.availableCount.signum() < 0 }) return GoodsInventoryQuantity.UNLIMITED
        val specSum = specLimits.fold(BigDecimal.ZERO) { total, snapshot ->
            total.add(snapshot.availableCount)
        }
        // For example, specs at 2 and 3.5 give normalize(5.5).
        return GoodsInventoryQuantity.normalize(specSum)
    }
}
