/*
 * Keeps a per-shop, in-memory view of inventory rows and active lock totals, and handles every
 * inventory write path: absolute count settings, incremental deltas, remote absolute snapshots and
 * per-owner locks. Readers use a single immutable GoodsInventoryCacheState held in a volatile
 * field. Writers replace it under cacheLock, using request numbers from cacheRequests to drop
 * stale refreshes, and emit revision bumps on cacheRevisionFlow. Row writes run in transactions
 * that check the captured ShopDataScopeToken and write authority, and record versioned dirty
 * markers in the key-value table for later upload. The cache is republished after commit: a full
 * refresh for count changes, and an occupancy-only refresh for lock changes.
 */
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
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.PreparedInventoryWritePlanner
import com.selvero.xyxpos.core.data.order.PreparedLocalMutation
import com.selvero.xyxpos.core.data.order.PreparedMutationRows
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.util.CoreTimeManager

/**
 * Process-wide singleton, so the cache, request counter and cleanup registry are shared by every
 * caller and every shop. The token and database checks inside each method keep one shop's data out
 * of another's view.
 */
object GoodsInventoryManager {
    private const val TAG = "GoodsInv"
    private const val TRACE_TAG = "GoodsInvTrace"
    /**
     * Five minutes, 300,000 ms, the same span that expiredLockBoundary subtracts from the current
     * time.
     */
    private const val LOCK_TIMEOUT_MILLIS = 5 * 60_000L
    /**
     * Monitor for replacing publishedCacheState. A whole new state and its revision emission
     * happen together under it, so two publishers cannot interleave their revision arithmetic.
     */
    private val cacheLock = Any()
    /**
     * Monotonic ticket handed out before each refresh reads the database. A publish whose ticket
     * is lower than the published state's ticket came from an older read and is discarded.
     * Example: refresh A takes 5 and refresh B takes 6; B publishes first, then A finds 5 < 6 and
     * skips.
     */
    private val cacheRequests = AtomicLong()
    /**
     * Holds the (database, token) pairs whose expired-lock cleanup is in flight, so repeated
     * refreshes start at most one cleanup per pair. Every access synchronizes on the set itself.
     */
    private val expiredLockCleanupInProgress = mutableSetOf<Pair<CoreRoomDatabase, ShopDataScopeToken>>()
    /**
     * Background scope for post-commit publication and lock cleanup. The SupervisorJob keeps one
     * failed job from cancelling the others, and the handler receives failures that nothing else
     * catches.
     */
    private val mutationPublishScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("GoodsInventoryManager"),
    )
    /**
     * Written only under cacheLock but read without it. Volatile makes a lock-free reader see
     * either the previous or the next complete state, never a half-assigned reference.
     */
    @Volatile
    private var publishedCacheState = GoodsInventoryCacheState()
    /**
     * Emits only when a publish changed content or the cache was cleared, so collectors are not
     * woken by a refresh that found the same data.
     */
    private val mutableCacheRevisionFlow = MutableStateFlow(0L)
    val cacheRevisionFlow: StateFlow<Long> = mutableCacheRevisionFlow.asStateFlow()
    /**
     * Upper bound on how many merged deltas are spelled out in the applied-delta log line; the
     * count field still reports all of them.
     */
    private const val MAX_TRACE_ITEM_COUNT = 12

    /**
     * Resolves the database again on every access, so calls follow whatever CoreDatabaseManager
     * returns at that moment. capLockByAvailable reads inventory rows through it.
     */
    private val dao: GoodsInventoryDao
        get() = CoreDatabaseManager.getDatabase().goodsInventoryDao()

    /**
     * Same per-access lookup for the lock table. It is used by the lock methods, which run against
     * CoreDatabaseManager's database rather than a caller-supplied one.
     */
    private val lockDao: GoodsInventoryLockDao
        get() = CoreDatabaseManager.getDatabase().goodsInventoryLockDao()

    /**
     * Publishes an empty state with no source token, so currentCacheState returns null and every
     * read falls back to its not-ready value. The method still bumps revision and takes a fresh
     * request number. A refresh that started before the clear then finds its lower ticket, fails
     * the sourceToken check against the now-null token, and throws instead of repopulating the
     * cache.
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

    /**
     * Full rebuild from the database. It reads active lock totals and every row for the shop,
     * derives snapshots and two entity maps outside the lock, and then swaps them in under
     * cacheLock. validateExecution runs both before the reads and again inside the shop check at
     * publish time, so a caller can abort at either point.
     */
    fun refreshCache(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        validateExecution: () -> Unit = {},
    ) {
        // The ticket is taken before any read. Its order therefore reflects when the read began,
        // which is what the staleness comparison at publish needs.
        val request = cacheRequests.incrementAndGet()
        validateExecution()
        ShopDataScope.requireUnchanged(expectedShopToken)
        // Only launches a background job; this refresh does not wait for expired locks to be
        // deleted. The occupancy read passes its own expiry boundary regardless.
        scheduleExpiredLockCleanup(database, expectedShopToken)
        CoreFlowTrace.sync("inventory.refresh_cache", "shopId=${expectedShopToken.shopId}") {
            val occupancyMap = CoreFlowTrace.sync("inventory.read_occupancy") {
                // Occupancy is read before the rows. Both are used as they stand, without a shared
                // transaction.
                loadActiveLockOccupancy(database, expectedShopToken.shopId)
            }
            val entities = CoreFlowTrace.sync("inventory.read_entities") {
                database.goodsInventoryDao().getAll(expectedShopToken.shopId)
            }
            // Re-checked after the reads so rows that were fetched while the shop switched are
            // never mapped or published.
            ShopDataScope.requireUnchanged(expectedShopToken)
            CoreFlowTrace.current()?.event("inventory.map.begin", "rows=${entities.size} occupancy=${occupancyMap.size}")
            // toSnapshot returns null for a row whose targetType matches no enum constant name.
            // Such rows are missing from the snapshot map but still present in both entity maps.
            val snapshots = entities.mapNotNull { entity -> entity.toSnapshot(occupancyMap) }

            // Build maps outside the lock — no shared writes
            val snapshotsMap = snapshots.associateBy { it.cacheKey() }
            // Keyed by type, id and spec id, so separate spec rows of one target stay distinct
            // here.
            val entitiesMap = entities.associateBy { entityKey(it.targetType, it.targetId, it.specId) }
            // Keyed only by type and id. If several rows share a target with different spec ids,
            // associateBy keeps the last one returned.
            val targetEntitiesMap = entities.associateBy { cacheKey(it.targetType, it.targetId) }

            // Atomic swap of pointer under lock; readers never see partially-built maps
            val lockRequestStartedAt = System.nanoTime()
            // Stays zero if withUnchanged or validateExecution throws before the lock is taken,
            // which tells the finally block to skip the wait event.
            var lockAcquiredAt = 0L
            CoreFlowTrace.current()?.event("inventory.cache_lock.wait")
            try {
                ShopDataScope.withUnchanged(expectedShopToken) {
                    validateExecution()
                    synchronized(cacheLock) {
                        lockAcquiredAt = System.nanoTime()
                        // A newer refresh already published. Skipping is allowed only when that
                        // publication came from the same token and the same database instance.
                        // Otherwise check throws, so the caller does not believe data from another
                        // source was published for it.
                        if (request < publishedCacheState.request) {
                            check(
                                publishedCacheState.sourceToken == expectedShopToken &&
                                    publishedCacheState.sourceDatabase === database,
                            ) {
                                "库存缓存读取已失效 token=$expectedShopToken request=$request current=${publishedCacheState.request}"
                            }
                            return@withUnchanged
                        }
                        // A publish counts as a change when the source differs or any of the three
                        // maps differs under BusinessDecimalSnapshotEquality. Only then does the
                        // revision advance. Example: revision 4 with identical maps stays 4, while
                        // a changed count makes it 5.
                        val changed = publishedCacheState.sourceToken != expectedShopToken ||
                            publishedCacheState.sourceDatabase !== database ||
                            !BusinessDecimalSnapshotEquality.same(publishedCacheState.snapshots, snapshotsMap) ||
                            !BusinessDecimalSnapshotEquality.same(publishedCacheState.entitiesByKey, entitiesMap) ||
                            !BusinessDecimalSnapshotEquality.same(publishedCacheState.targetEntitiesByKey, targetEntitiesMap)
                        // The state is replaced even when nothing changed. This records the newer
                        // request ticket and the freshly read maps, and keeps older in-flight
                        // refreshes from overwriting it.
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
                if (lockAcquiredAt != 0L) {
                    val waitMillis = (lockAcquiredAt - lockRequestStartedAt) / 1_000_000
                    CoreFlowTrace.current()?.event("inventory.cache_lock.acquired", "costMs=$waitMillis")
                }
            }

            // By the time this runs, the revision read from publishedCacheState may already belong
            // to another thread's later publish.
            val rows = entities.size
            CoreFlowTrace.current()
                ?.event("inventory.map_published", "revision=${publishedCacheState.revision} rows=$rows")
        }
    }

    /**
     * Cheaper republish after lock changes. It keeps the cached entity rows and recomputes only
     * the snapshots against fresh lock totals. When the cache was built for another token or
     * database, or another publish lands in between, it falls back to a full refreshCache.
     */
    private fun refreshLockOccupancyCache(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        ShopDataScope.requireUnchanged(token)
        val current = publishedCacheState
        // Falls back to a full refresh when the cache belongs to another shop token or another
        // database instance, or was never filled.
        if (current.sourceToken != token || current.sourceDatabase !== database) {
            refreshCache(database, token)
            return
        }

        val request = cacheRequests.incrementAndGet()
        val occupancyMap = loadActiveLockOccupancy(database, token.shopId)
        // Uses the cached rows, not the database. Count changes committed but not yet republished
        // stay invisible until the next full refresh.
        val snapshots = current.entitiesByKey.values
            .mapNotNull { entity -> entity.toSnapshot(occupancyMap) }
            .associateBy { it.cacheKey() }
        var needsFullRefresh = false
        ShopDataScope.withUnchanged(token) {
            synchronized(cacheLock) {
                // Identity comparison with the state captured before the lock-free work. Any other
                // publish in between means these snapshots were built from outdated rows.
                if (publishedCacheState !== current) {
                    needsFullRefresh = true
                    return@withUnchanged
                }
                val changed = !BusinessDecimalSnapshotEquality.same(current.snapshots, snapshots)
                // copy keeps the entity maps, shop id and source untouched; only snapshots,
                // revision and request ticket move.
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
        // Runs after cacheLock and the withUnchanged block have been released; refreshCache takes
        // the lock itself.
        if (needsFullRefresh) {
            refreshCache(database, token)
        }
    }

    /**
     * Sums lock quantities per target, passing the expiry boundary so the query can leave out
     * expired locks. Negative totals are clamped to zero, and results are keyed with the same
     * type_id form as snapshot keys. Example: two owners holding 2 and 3 on one target give 5.
     */
    private fun loadActiveLockOccupancy(database: CoreRoomDatabase, shopId: Long): Map<String, BigDecimal> {
        return database.goodsInventoryLockDao()
            .getActiveLockQuantities(expiredLockBoundary(), shopId)
            .sumByInventoryTarget()
            .associate { cacheKey(it.targetType, it.targetId) to it.lockedCount.coerceAtLeast(BigDecimal.ZERO) }
    }

    /**
     * Returns the published state only when it was built for the shop token that is active right
     * now. The result is null before the first refresh, after clearMemoryCache, and after a shop
     * switch until the next refresh.
     */
    private fun currentCacheState(): GoodsInventoryCacheState? {
        val state = publishedCacheState
        return state.takeIf { it.sourceToken != null && it.sourceToken == ShopDataScope.captureTokenOrNull() }
    }

    /**
     * 仅在缓存已完成首刷后，库存读取才参与业务判断。
     */
    fun isCacheReady(): Boolean = currentCacheState() != null

    /**
     * 0 while the cache is not ready for the current shop, the same value as a never-published
     * revision.
     */
    fun cacheRevision(): Long = currentCacheState()?.revision ?: 0L

    /**
     * 按映射类型和目标ID读取缓存快照。
     */
    fun loadSnapshot(targetType: GoodsInventoryTargetType, targetId: Long): GoodsInventorySnapshot? {
        // Null both when the cache is not ready and when the target has no row or its type failed
        // to map.
        return currentCacheState()?.snapshots?.get(cacheKey(targetType, targetId))
    }

    /**
     * A target with no snapshot is treated as unconstrained and reports UNLIMITED. Callers cannot
     * tell "no row" apart from "cache not ready" here; isCacheReady makes that distinction.
     */
    fun loadAvailableCount(targetType: GoodsInventoryTargetType, targetId: Long): BigDecimal {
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
        // Checked before reading and again on the result, so values from a shop that switched
        // mid-read are never returned. An empty collection returns without touching the database.
        ShopDataScope.requireUnchanged(token)
        if (targets.isEmpty()) return emptyMap()
        val uniqueTargets = targets.distinct()
        // The query gets the distinct types and the distinct ids as two independent lists. The
        // lookup by exact (type, id) pair afterwards ignores any returned row whose pair was not
        // requested.
        val entitiesByTarget = database.goodsInventoryDao()
            .getByTargets(
                targetTypes = uniqueTargets.map { it.first.value }.distinct(),
                targetIds = uniqueTargets.map { it.second }.distinct(),
                shopId = token.shopId,
            )
            .associateBy { it.targetType to it.targetId }
        val occupancyMap = loadActiveLockOccupancy(database, token.shopId)
        // Lock totals are subtracted via toSnapshot exactly as in the cache. A missing row, or a
        // type that toSnapshot cannot map, yields UNLIMITED.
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
        // Example: ids [0, 5, 5, 6] reduce to [5, 6]. If neither spec is cached, the goods limit
        // is returned. If only 5 is cached, the result is UNLIMITED. If 5 has 3 and 6 has 2, the
        // result is 5. If either reports a negative count, the result is UNLIMITED.
        val goodsLimit = loadAvailableCount(GoodsInventoryTargetType.GOODS, goodsId)
        val validSpecificationTargetIds = specificationTargetIds
            .filter { it > 0L }
            .distinct()
        if (validSpecificationTargetIds.isEmpty()) return goodsLimit
        val specLimits = validSpecificationTargetIds.mapNotNull { specTargetId ->
            loadSnapshot(GoodsInventoryTargetType.SPEC, specTargetId)
        }
        if (specLimits.isEmpty()) return goodsLimit
        if (specLimits.size < validSpecificationTargetIds.size) return GoodsInventoryQuantity.UNLIMITED
        // A negative spec count is passed through as UNLIMITED rather than being added to the sum.
        if (specLimits.any { it.availableCount.signum() < 0 }) return GoodsInventoryQuantity.UNLIMITED
        val specSum = specLimits.fold(BigDecimal.ZERO) { total, snapshot ->
            total.add(snapshot.availableCount)
        }
        return GoodsInventoryQuantity.normalize(specSum)
    }

    fun loadPackageAvailableCount(
        packageId: Long,
        packageShopId: Long?,
        relations: Collection<AssPackageGoodsEntity>
    ): BigDecimal {
        // A package whose shop is not the current one, including a null shop id while a shop is
        // active, is reported as UNLIMITED without consulting the cache.
        if (packageShopId != ShopDataScope.currentShopIdOrNull()) {
            return GoodsInventoryQuantity.UNLIMITED
        }
        val packageSnapshot = loadSnapshot(GoodsInventoryTargetType.PACKAGE, packageId)
        // The package's own snapshot count, which may be null, and the lambda that reads each
        // component goods count from the cache are both handed to GoodsPackageAvailabilityPolicy,
        // which combines them.
        return GoodsPackageAvailabilityPolicy.resolve(
            packageId,
            packageShopId,
            relations,
            packageSnapshot?.availableCount
        ) { packageGoodsId ->
            loadAvailableCount(GoodsInventoryTargetType.GOODS, packageGoodsId)
        }
    }

    /**
     * The default token is captured when the call is made. Rows whose stored type matches no enum
     * value are dropped rather than failing the whole read.
     */
    fun loadOwnerLocks(
        ownerId: String,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): List<GoodsInventoryLockRequest> =
        ShopDataScope.withUnchanged(expectedShopToken) {
        lockDao.getByOwner(ownerId, expectedShopToken.shopId).mapNotNull { entity ->
            GoodsInventoryTargetType.entries
                .firstOrNull { it.value == entity.targetType }
                ?.let { GoodsInventoryLockRequest(it, entity.targetId, entity.lockedCount) }
        }
    }

    /**
     * Returns the configured total held in the snapshot; it ignores locks and deductions, and
     * gives UNLIMITED when no snapshot exists.
     */
    fun loadSetCount(targetType: GoodsInventoryTargetType, targetId: Long): BigDecimal =
        loadSnapshot(targetType, targetId)?.setCount ?: GoodsInventoryQuantity.UNLIMITED

    /**
     * Wraps one request into setCounts, so the single-target path, host check, validation and
     * transaction are all shared with batch callers.
     */
    fun setCount(
        targetType: GoodsInventoryTargetType,
        targetId: Long,
        count: BigDecimal,
        deptId: Long? = null,
        specId: Long = 0L,
        isSpec: Boolean = false,
        goodsName: String? = null,
        specName: String? = null,
        mode: String? = null,
        dailyLimit: BigDecimal? = null,
        remainToday: BigDecimal? = null,
        replacePeriodConfig: Boolean = false,
        warningEnabled: Boolean? = null,
        warningPercent: Int? = null,
        warningOnly: Boolean = false
    ) {
        setCounts(listOf(GoodsInventorySetRequest(
            targetType = targetType,
            targetId = targetId,
            count = count,
            deptId = deptId,
            specId = specId,
            isSpec = isSpec,
            goodsName = goodsName,
            specName = specName,
            mode = mode,
            dailyLimit = dailyLimit,
            remainToday = remainToday,
            replacePeriodConfig = replacePeriodConfig,
            warningEnabled = warningEnabled,
            warningPercent = warningPercent,
            warningOnly = warningOnly
        )))
    }

    fun setCounts(requests: List<GoodsInventorySetRequest>) {
        // The trace label lists every type:id:spec so a failed batch can be matched to its
        // targets.
        CoreFlowTrace.sync("inventory.set_counts", "targets=${requests.map { "${it.targetType}:${it.targetId}:${it.specId}" }}") {
            setCountsTraced(requests)
        }
    }

    /**
     * Clear mode lets GoodsInventoryClearPolicy choose which of the candidate requests are
     * actually written. The method returns true when at least one row was written.
     */
    fun clearCounts(
        requests: List<GoodsInventorySetRequest>,
        expectedShopToken: ShopDataScopeToken
    ): Boolean = CoreFlowTrace.sync(
        "inventory.clear_counts",
        "candidates=${requests.size} targets=${requests.map { "${it.targetType}:${it.targetId}:${it.specId}" }}"
    ) {
        setCountsTraced(requests, clearConfiguredOnly = true, expectedShopToken = expectedShopToken) > 0
    }

    /**
     * Passes the caller's database, token and validation hook straight through and returns the
     * written row count. Because receivedDatabase is set, the non-host branch of setCountsTraced
     * rejects the call instead of forwarding it.
     */
    fun configureReceived(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        requests: List<GoodsInventorySetRequest>,
        clearOnly: Boolean,
        validateExecution: () -> Unit
    ): Int = setCountsTraced(requests, clearOnly, token, database, validateExecution)

    /**
     * Order of work: an empty list returns 0; a non-host device forwards to the coordinator;
     * several targets recurse once per target with failures isolated; a single target is
     * validated, normalized, prepared and committed through ConfirmedLocalMutation and then
     * logged. The return value is the number of rows written.
     */
    private fun setCountsTraced(
        requests: List<GoodsInventorySetRequest>,
        clearConfiguredOnly: Boolean = false,
        expectedShopToken: ShopDataScopeToken? = null,
        receivedDatabase: CoreRoomDatabase? = null,
        validateExecution: () -> Unit = {}
    ): Int {
        if (requests.isEmpty()) return 0
        validateExecution()
        // Used only by the coordinator branch; the local path captures its own token below and
        // compares it to expectedShopToken.
        val requestContextToken = expectedShopToken ?: ShopDataScope.captureToken()

        // 非主机端：库存配置交由协调器处理
        if (OrderSyncBridge.isHostProvider?.invoke() == false) {
            check(receivedDatabase == null) {
                "库存配置受理主机已变化"
            }
            val coordinator = requireNotNull(InventoryConfigurationCoordinatorRegistry.coordinator) {
                "库存设置同步服务未就绪"
            }
            // Blocks the calling thread on the IO dispatcher until the coordinator answers, so
            // callers must not hold locks the coordinator needs.
            return runBlocking(Dispatchers.IO) {
                coordinator.configure(requests, clearConfiguredOnly, requestContextToken)
            }
        }

        // Groups by type and id in first-seen order. Spec id is not part of the key, so requests
        // for several specs of one target stay in one group and are later checked by
        // requireUniqueSetTargets.
        val requestsByTarget = linkedMapOf<Pair<GoodsInventoryTargetType, Long>, MutableList<GoodsInventorySetRequest>>()
        requests.forEach { request ->
            requestsByTarget
                .getOrPut(request.targetType to request.targetId) { mutableListOf() }
                .add(request)
        }
        // 多目标保存按目标隔离，一个目标失败不中止后续目标。
        if (requestsByTarget.size > 1) {
            // Every group is run against the same token. When a group fails, requireUnchanged
            // inside the catch can throw out of mapNotNull, which stops the remaining groups if
            // the shop changed.
            val perTargetToken = expectedShopToken ?: ShopDataScope.captureToken()
            val failures = mutableListOf<Exception>()
            val updatedRows = requestsByTarget.values.mapNotNull { targetRequests ->
                try {
                    setCountsTraced(
                        targetRequests,
                        clearConfiguredOnly,
                        perTargetToken,
                        receivedDatabase,
                        validateExecution
                    )
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than collected, so cancelling the caller
                    // stops the loop immediately.
                    throw e
                } catch (e: Exception) {
                    failures += e
                    CoreLogger.e("GoodsInv", "独立库存设置失败 shopId=${perTargetToken.shopId} requests=$targetRequests", e)
                    ShopDataScope.requireUnchanged(perTargetToken)
                    null
                }
            }.sum()
            SyncFailureIsolation.requireComplete(failures)
            return updatedRows
        }
        // Reached only with a single (type, id) group, either directly or from the recursion
        // above.
        GoodsInventoryMutationValidationPolicy.requireUniqueSetTargets(requests)
        val activeToken = ShopDataScope.captureToken()
        require(expectedShopToken == null || activeToken == expectedShopToken) {
            "清除库存期间店铺已切换"
        }
        val shopId = activeToken.shopId
        // Captured before the transaction and checked again inside prepareSetCountsMutation, so a
        // write-authority change in between aborts the write.
        val formalAuthority = captureFormalWriteAuthority(shopId)
        val normalizedRequests = requests.map { request ->
            GoodsInventoryMutationValidationPolicy.requireValidSetRequest(request)
            // A request naming another shop is rejected; a null deptId is accepted, and both cases
            // are then stamped with the current shop id.
            require(request.deptId == null || request.deptId == shopId) {
                "库存设置不属于当前店铺"
            }
            request.mode?.let { mode ->
                require(GoodsInventoryMode.fromValue(mode) != null) { "未知库存模式: $mode" }
            }
            // Counts, daily limits and remaining amounts are normalized before use, so entity
            // building and equality checks see a single scale.
            request.copy(
                count = GoodsInventoryQuantity.normalize(request.count),
                deptId = shopId,
                dailyLimit = request.dailyLimit?.let(GoodsInventoryQuantity::normalize),
                remainToday = request.remainToday?.let(GoodsInventoryQuantity::normalize)
            )
        }
        // receivedDatabase takes precedence; otherwise the writes go to CoreDatabaseManager's
        // current database.
        val lockDatabase = receivedDatabase ?: CoreDatabaseManager.database
        var beforeRows: Map<String, GoodsInventoryEntity> = emptyMap()
        var afterRows = emptyList<GoodsInventoryEntity>()
        // The prepare lambda must return a PreparedLocalMutation, so the rows read and built
        // inside it are carried out through the two refs and copied into locals after preparation.
        ConfirmedLocalMutation.runPrepared(
            lockDatabase,
            activeToken,
            validateExecution = validateExecution
        ) { context, mutationBatch ->
        val preparedBefore = Ref.ObjectRef<Map<String, GoodsInventoryEntity>>()
        val preparedAfter = Ref.ObjectRef<List<GoodsInventoryEntity>>()
        prepareSetCountsMutation(
            activeToken,
            preparedBefore,
            lockDatabase,
            normalizedRequests,
            shopId,
            clearConfiguredOnly,
            preparedAfter,
            formalAuthority,
            context,
            mutationBatch
        ).also {
            beforeRows = preparedBefore.element
            afterRows = preparedAfter.element
        }
        }
        // Empty when clear mode selected nothing for this target. The method then logs and returns
        // 0 without the diagnostic read.
        if (afterRows.isEmpty()) {
            CoreLogger.i(
                "GoodsInvTrace",
                "stage=inventory_clear_no_changes shopId=$shopId candidates=${requests.size}"
            )
            return 0
        }
        // Runs after the write was committed. A failure while building the diagnostic line is
        // logged and swallowed so the caller still gets the row count; only cancellation
        // propagates.
        try {
            val afterDetails = afterRows.joinToString(";") { row ->
                val before = beforeRows[entityKey(row.targetType, row.targetId, row.specId)]
                // availableAfter reads the in-memory cache as it stands at this moment.
                val availableAfter = GoodsInventoryTargetType.entries
                    .firstOrNull { it.value == row.targetType }
                    ?.let { loadAvailableCount(it, row.targetId) }
                    ?: GoodsInventoryQuantity.UNLIMITED
                "${row.targetType}:${row.targetId} name=${row.goodsName.orEmpty()} beforeSet=${before?.count ?: -1} beforeRemain=${before?.remainToday ?: -1} beforeDeduct=${before?.deductCount ?: 0} nextSet=${row.count ?: -1} nextRemain=${row.remainToday ?: -1} nextDeduct=${row.deductCount ?: 0} availableAfter=$availableAfter mode=${row.inventoryMode.orEmpty()} daily=${row.dailyLimit ?: -1} version=${row.version ?: 0}"
            }
            CoreLogger.i(
                "GoodsInvTrace",
                "stage=local_inventory_saved shopId=$shopId count=${afterRows.size} detail=[$afterDetails]"
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            CoreLogger.e(
                "GoodsInv",
                "库存已提交，诊断读取失败 shopId=$shopId before=$beforeRows after=$afterRows",
                e
            )
        }
        return afterRows.size
    }

    // Prepares the set-counts mutation; the loaded and the rebuilt entities are handed back through the refs.
    private fun prepareSetCountsMutation(
        shopToken: ShopDataScopeToken,
        currentEntitiesByKey: Ref.ObjectRef<Map<String, GoodsInventoryEntity>>,
        database: CoreRoomDatabase,
        normalizedRequests: List<GoodsInventorySetRequest>,
        currentShopId: Long,
        clearConfiguredOnly: Boolean,
        nextEntities: Ref.ObjectRef<List<GoodsInventoryEntity>>,
        writeAuthority: GoodsInventoryWriteAuthority,
        token: ShopDataScopeToken,
        rows: PreparedMutationRows
    ): PreparedLocalMutation<Unit> {
        require(token == shopToken)
        ShopDataScope.requireUnchanged(shopToken)
        val dao = database.goodsInventoryDao()
        // Like readAvailableCounts, this queries independent type and id lists. Rows are then
        // matched by full type_id_spec key, so unrelated combinations do not affect the result.
        val existing = dao.getByTargets(
            normalizedRequests.map { it.targetType.value }.distinct(),
            normalizedRequests.map { it.targetId }.distinct(),
            currentShopId
        )
        currentEntitiesByKey.element = existing.associateBy {
            entityKey(it.targetType, it.targetId, it.specId)
        }
        // In clear mode the policy sees both the requests and the current rows, so it can skip
        // targets that have nothing configured.
        val selected = if (clearConfiguredOnly) {
            GoodsInventoryClearPolicy.select(
                normalizedRequests,
                currentEntitiesByKey.element.values,
                currentShopId
            )
        } else {
            normalizedRequests
        }
        nextEntities.element = selected.map { request ->
            val key = entityKey(request.targetType.value, request.targetId, request.specId)
            buildCountEntity(request, currentEntitiesByKey.element[key], currentShopId)
        }
        // Rechecked after the reads and before planning, so write authority lost during
        // preparation stops the mutation before any row is planned.
        requireCapturedFormalWriteAuthority(writeAuthority)
        // Each pair carries the previous row, null for a new target, beside the rebuilt one; the
        // planner works from both.
        val array: JSONArray = PreparedInventoryWritePlanner.prepare(
            database,
            rows,
            token,
            nextEntities.element.map { entity ->
                val key = entityKey(entity.targetType, entity.targetId, entity.specId)
                currentEntitiesByKey.element[key] to entity
            }
        )
        ShopDataScope.requireUnchanged(shopToken)
        return PreparedLocalMutation(rows.build(), array, Unit)
    }

    /**
     * Builds the next row for one request from the current row, if any. A warning-only request
     * changes just the warning fields and the version of an existing row. Otherwise mode, daily
     * limit, remaining amount and deduct count are resolved in that order, and the result is
     * validated before it is returned.
     */
    private fun buildCountEntity(
        request: GoodsInventorySetRequest,
        current: GoodsInventoryEntity?,
        shopId: Long
    ): GoodsInventoryEntity {
        if (request.warningOnly) {
            // A warning-only change cannot create a row, so a target deleted in the meantime
            // throws.
            requireNotNull(current) { "预警设置对应库存已不存在" }
            return current.copy(
                version = nextGoodsInventoryVersion(current.version),
                warningEnabled = request.warningEnabled ?: current.warningEnabled,
                warningPercent = request.warningPercent ?: current.warningPercent
            )
        }
        // Mode precedence: the requested mode; otherwise TOTAL when the period config is being
        // replaced; otherwise the current row's mode; otherwise TOTAL for a new row.
        val nextMode = request.mode
            ?: if (request.replacePeriodConfig) GoodsInventoryMode.TOTAL.value
            else current?.inventoryMode
            ?: GoodsInventoryMode.TOTAL.value
        // When the period config is replaced, the requested daily limit is taken as given, so a
        // null clears it. Otherwise a null request keeps the current limit.
        val nextDailyLimit = if (request.replacePeriodConfig) request.dailyLimit
        else request.dailyLimit ?: current?.dailyLimit
        val nextRemain = resolveNextRemain(
            count = request.count,
            mode = nextMode,
            dailyLimit = nextDailyLimit,
            requestedRemain = request.remainToday,
            current = current
        )
        // A negative count stores no deduct count. TOTAL stores count minus remaining, floored at
        // 0. BOTH keeps the current deduct, clamped to 0..count. Any other mode stores null.
        // Example, TOTAL: count 10, current deduct 3, no requested remain gives remain 7, so
        // deduct becomes 10 − 7 = 3.
        val nextDeductCount = when {
            request.count.signum() < 0 -> null
            nextMode == GoodsInventoryMode.TOTAL.value ->
                GoodsInventoryQuantity.normalize((request.count - nextRemain).coerceAtLeast(BigDecimal.ZERO))
            nextMode == GoodsInventoryMode.BOTH.value -> {
                val currentDeduct = current?.let { it.snapshotDeductCount() } ?: BigDecimal.ZERO
                GoodsInventoryQuantity.normalize(currentDeduct.coerceIn(BigDecimal.ZERO, request.count))
            }
            else -> null
        }
        // Names fall back to the current row. Warning settings default to enabled with 20 for a
        // new row. The built row is checked as a one-item remote-snapshot batch at schema version
        // 4, so a local row must pass the same checks as an incoming one.
        return GoodsInventoryEntity(
            deptId = shopId,
            targetType = request.targetType.value,
            targetId = request.targetId,
            specId = request.specId,
            isSpec = request.isSpec,
            goodsName = request.goodsName ?: current?.goodsName,
            specName = request.specName ?: current?.specName,
            count = request.count,
            version = nextGoodsInventoryVersion(current?.version),
            deductCount = nextDeductCount,
            remainToday = nextRemain,
            inventoryMode = nextMode,
            dailyLimit = nextDailyLimit,
            warningEnabled = request.warningEnabled ?: current?.warningEnabled ?: true,
            warningPercent = request.warningPercent ?: current?.warningPercent ?: 20
        ).also { entity ->
            GoodsInventoryRemoteSnapshotPolicy.requireValidBatch(
                listOf(entity.toChangedItem()),
                4
            )
        }
    }

    /**
     * Sets the count to UNLIMITED with replacePeriodConfig, so the mode falls back to TOTAL and
     * the daily limit becomes null. isSpec follows from the target type.
     */
    fun setUnlimited(
        targetType: GoodsInventoryTargetType,
        targetId: Long,
        deptId: Long? = null,
        specId: Long = 0L
    ) {
        setCount(
            targetType = targetType,
            targetId = targetId,
            count = GoodsInventoryQuantity.UNLIMITED,
            deptId = deptId,
            specId = specId,
            isSpec = targetType == GoodsInventoryTargetType.SPEC,
            replacePeriodConfig = true
        )
    }

    /**
     * Applies incremental changes to existing rows. Empty input returns after the shop check, and
     * each delta is validated. The write authority is resolved, checked against the shop, and
     * rechecked inside the transaction. Cache publication is scheduled on the background scope
     * once the block completes.
     */
    fun applyDeltas(
        database: CoreRoomDatabase,
        requests: List<GoodsInventoryDelta>,
        markDirty: Boolean = true,
        traceSource: String = "apply_deltas",
        expectedShopToken: ShopDataScopeToken,
        expectedWriteAuthority: GoodsInventoryWriteAuthority? = null
    ) {
        ShopDataScope.requireUnchanged(expectedShopToken)
        if (requests.isEmpty()) return
        requests.forEach(GoodsInventoryMutationValidationPolicy::requireValidDelta)
        // Captured before this method opens its own transaction, so it reflects whether the caller
        // already holds one.
        val hasOuterTransaction = database.inTransaction()
        // Inside an outer transaction the caller must supply the authority; capturing it here
        // would query the registry while Room's write lock is held, which the error message
        // forbids.
        if (expectedWriteAuthority == null && hasOuterTransaction) {
            error("外层库存/订单事务必须显式传入写权，禁止在 Room 写锁内查询同步 manager")
        }
        val captured = expectedWriteAuthority ?: captureFormalWriteAuthority(expectedShopToken.shopId)
        require(captured.shopId == expectedShopToken.shopId) {
            "库存写权店铺不匹配 expected=${expectedShopToken.shopId} actual=${captured.shopId}"
        }
        // A supplied authority is verified now only when no outer transaction exists; in both
        // cases it is verified again inside the transaction below.
        if (expectedWriteAuthority != null && !hasOuterTransaction) requireCapturedFormalWriteAuthority(captured)
        var changedEntities: List<GoodsInventoryEntity> = emptyList()
        // The empty lambda is the validateOrigin hook; no origin check applies to local deltas.
        ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            ShopDataScope.requireUnchanged(expectedShopToken)
            changedEntities = applyDeltasInCurrentScope(
                database,
                requests,
                markDirty,
                traceSource,
                expectedShopToken,
                captured
            )
            // Checked after the rows and markers were written but still inside the transaction
            // block, so losing authority during the write throws from within it.
            requireFormalWriteAuthorityInCurrentTransaction(captured)
            ShopDataScope.requireUnchanged(expectedShopToken)
        }
        // Runs asynchronously and only when rows changed. With an outer transaction open, those
        // rows are not yet committed when this is scheduled, which is why the flag travels with
        // the publication.
        scheduleCommittedInventoryPublication(
            database = database,
            expectedShopToken = expectedShopToken,
            changedEntities = changedEntities,
            hasOuterTransaction = hasOuterTransaction
        )
    }

    /**
     * Writes the rebuilt rows, records each new version in InventoryReplicaVersionStore under the
     * given authority, writes dirty markers when requested, and logs at most MAX_TRACE_ITEM_COUNT
     * changes. It returns the written rows so the caller can publish them.
     */
    private fun applyDeltasInCurrentScope(
        database: CoreRoomDatabase,
        requests: List<GoodsInventoryDelta>,
        markDirty: Boolean,
        traceSource: String,
        expectedShopToken: ShopDataScopeToken,
        writeAuthority: GoodsInventoryWriteAuthority
    ): List<GoodsInventoryEntity> {
        val changes = prepareDeltas(database, requests, expectedShopToken)
        val entities = changes.map(PreparedGoodsInventoryDelta::after)
        if (entities.isEmpty()) return emptyList()
        database.goodsInventoryDao().insertAll(entities)
        entities.forEach { InventoryReplicaVersionStore.recordInTransaction(database, it, writeAuthority) }
        if (markDirty) writeDirtyMarkersInCurrentTransaction(database, entities)
        val detail = changes.take(MAX_TRACE_ITEM_COUNT).joinToString(";") { change ->
            "${change.request.targetType.value}:${change.request.targetId} delta=${change.request.count} " +
                "set=${change.after.count ?: -1} deduct=${change.after.deductCount ?: 0} " +
                "remain=${change.after.remainToday ?: -1} version=${change.after.version ?: 0}"
        }
        CoreLogger.i(
            "GoodsInv",
            "inventory delta applied source=$traceSource dirty=$markDirty count=${changes.size} detail=[$detail]"
        )
        return entities
    }

    /**
     * Merges deltas per type and id, reads the matching rows, and rebuilds each one with the
     * balance policy. Targets without a row, or whose set count is negative, yield nothing.
     * Example: GOODS 1 +2, GOODS 1 −2 and SPEC 3 −1 leave only SPEC 3 −1.
     */
    internal fun prepareDeltas(
        database: CoreRoomDatabase,
        requests: List<GoodsInventoryDelta>,
        expectedShopToken: ShopDataScopeToken
    ): List<PreparedGoodsInventoryDelta> {
        ShopDataScope.requireUnchanged(expectedShopToken)
        requests.forEach { request ->
            GoodsInventoryMutationValidationPolicy.requireValidDelta(request)
        }
        val shopId = expectedShopToken.shopId
        // Merge requests for the same target, normalizing the running total after each step.
        val mergedRequests = LinkedHashMap<String, GoodsInventoryDelta>()
        // Zero deltas are dropped before merging. Because the key omits spec id, deltas for
        // different specs of one target merge into one.
        requests
            .filter { !GoodsInventoryQuantity.isZero(it.count) }
            .forEach { request ->
                val key = cacheKey(request.targetType, request.targetId)
                val merged = (mergedRequests[key]?.count ?: GoodsInventoryQuantity.ZERO) + request.count
                // Each step stores a copy of the latest request carrying the running total, so the
                // merged delta keeps the newest request's other fields.
                mergedRequests[key] = request.copy(count = GoodsInventoryQuantity.normalizeDelta(merged))
            }
        val requestMap = mergedRequests
            .values
            .filter { !GoodsInventoryQuantity.isZero(it.count) }
            .takeIf { it.isNotEmpty() }
            ?: return emptyList()

        val currentRows = database.goodsInventoryDao().getByTargets(
            targetTypes = requestMap.map { it.targetType.value }.distinct(),
            targetIds = requestMap.map { it.targetId }.distinct(),
            shopId = shopId
        )
        // Keyed without spec id, so when a target has several spec rows, the last one returned is
        // the row that receives the delta.
        val currentMap = currentRows.associateBy { entity -> cacheKey(entity.targetType, entity.targetId) }

        return requestMap.mapNotNull { request ->
            val current = currentMap[cacheKey(request.targetType, request.targetId)] ?: return@mapNotNull null
            buildDeltaEntity(
                request = request,
                current = current
            )?.let { updated ->
                PreparedGoodsInventoryDelta(
                    request = request,
                    before = current,
                    after = updated
                )
            }
        }
    }

    /**
     * Returns at once when nothing changed. Otherwise it launches CommittedInventoryPublication on
     * mutationPublishScope without waiting for it.
     */
    private fun scheduleCommittedInventoryPublication(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        changedEntities: List<GoodsInventoryEntity>,
        hasOuterTransaction: Boolean
    ) {
        if (changedEntities.isEmpty()) return
        mutationPublishScope.launch {
            CommittedInventoryPublication(expectedShopToken, changedEntities, hasOuterTransaction, database).invoke(this)
        }
    }

    /**
     * Example of the display-name fallback: a blank spec name and a goods name "Tea" pass "Tea" to
     * the policy; both blank pass "type:id".
     */
    private fun buildDeltaEntity(
        request: GoodsInventoryDelta,
        current: GoodsInventoryEntity
    ): GoodsInventoryEntity? {
        // A null count is treated as UNLIMITED, and any negative count returns null, so such rows
        // are never changed by deltas.
        val currentCount = current.count ?: GoodsInventoryQuantity.UNLIMITED
        if (currentCount.signum() < 0) return null
        val displayName = current.specName
            ?.takeIf { it.isNotBlank() }
            ?: current.goodsName
                ?.takeIf { it.isNotBlank() }
            ?: "${current.targetType}:${current.targetId}"
        val change = GoodsInventoryBalancePolicy.applyDelta(
            targetType = current.targetType,
            targetId = current.targetId,
            targetName = displayName,
            setCount = currentCount,
            mode = current.inventoryMode,
            dailyLimit = current.dailyLimit,
            deductCount = current.deductCount,
            remainToday = current.remainToday,
            delta = request.count
        )
        // Only the deduct count, remaining amount and version change; the configured count, mode
        // and daily limit stay as they were.
        return current.copy(
            version = nextGoodsInventoryVersion(current.version),
            deductCount = change.deductCount,
            remainToday = change.remainToday,
        )
    }

    /**
     * Returns rows whose dirty marker still names their current version. Markers and rows are read
     * in one transaction, so a row written after its marker, with a newer version and no new
     * marker, is not returned. With a target, the marker prefix and the row query are both
     * narrowed to that type and id.
     */
    fun loadDirtyEntities(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        target: Pair<String, Long>? = null
    ): List<GoodsInventoryEntity> {
        ShopDataScope.requireUnchanged(token)
        // Launches expired-lock cleanup in the background as a side effect of the read; this
        // method does not wait for it.
        scheduleExpiredLockCleanup(database, token)
        var entities: List<GoodsInventoryEntity> = emptyList()
        database.runInTransaction {
            ShopDataScope.requireUnchanged(token)
            // The target suffix type:id: ends with a separator, so a prefix for id 1 does not also
            // match id 12.
            val prefix = GoodsInventoryDirtyOutboxPolicy.keyPrefix(token.shopId) +
                target?.let { "${it.first}:${it.second}:" }.orEmpty()
            val outboxByKey = database.coreKeyValueDao()
                .getByKeyPrefix(prefix)
                .associateBy({ it.key }, { it.value })
            val inventoryDao = database.goodsInventoryDao()
            val dirtyCandidates = if (target == null) {
                inventoryDao.getAll(token.shopId)
            } else {
                inventoryDao.getByTargets(
                    targetTypes = listOf(target.first),
                    targetIds = listOf(target.second),
                    shopId = token.shopId
                )
            }
            // A row without a marker, or with a marker for another version, is left out;
            // matchesVersion decides the comparison.
            entities = dirtyCandidates.filter { entity ->
                GoodsInventoryDirtyOutboxPolicy.matchesVersion(
                    markerValue = outboxByKey[dirtyMarkerKey(entity)],
                    version = entity.version
                )
            }
            ShopDataScope.requireUnchanged(token)
        }
        ShopDataScope.requireUnchanged(token)
        return entities
    }

    /**
     * Starts at most one cleanup job per (database, token) pair. If launch throws, the entry is
     * removed before rethrowing so a later call can retry. The completion handler removes it
     * whether the job succeeds, fails or is cancelled.
     */
    private fun scheduleExpiredLockCleanup(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        val job = Pair(database, token)
        val started = synchronized(expiredLockCleanupInProgress) {
            expiredLockCleanupInProgress.add(job)
        }
        if (!started) return
        val cleanupJob = try {
            mutationPublishScope.launch {
                ExpiredLockCleanupJob(database, token).invoke()
            }
        } catch (error: Exception) {
            synchronized(expiredLockCleanupInProgress) {
                expiredLockCleanupInProgress.remove(job)
            }
            throw error
        }
        cleanupJob.invokeOnCompletion {
            synchronized(expiredLockCleanupInProgress) {
                expiredLockCleanupInProgress.remove(job)
            }
        }
    }

    /**
     * Uses the current token and database and returns distinct type_id keys in sorted order. Specs
     * of one target collapse into a single key.
     */
    fun exportDirtyKeysForHandoff(): List<String> {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        return loadDirtyEntities(database, token)
            .map { entity -> cacheKey(entity.targetType, entity.targetId) }
            .distinct()
            .sorted()
    }

    /**
     * 把同批消息里的多次库存快照折叠成“每个库存槽位的最后权威值”。
     */
    suspend fun applyRemoteSnapshots(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        masterDataVersion: Long,
        items: List<GoodsInventoryChangedItem>,
        schemaVersion: Int,
        transactionFenceAuthority: GoodsInventoryWriteAuthority,
        validateSource: () -> Unit,
    ): Int {
        ShopDataScope.requireUnchanged(expectedShopToken)
        validateSource()
        // Resolved spec ids place items that resolve to the same spec in one group, so their
        // relative order is preserved inside one transaction.
        val grouped = items.groupBy {
            Triple(
                it.targetType,
                it.targetId,
                GoodsInventoryRemoteSnapshotPolicy.resolvedSpecId(it),
            )
        }
        val appliedCounts = mutableListOf<Int>()
        val failures = mutableListOf<Exception>()
        grouped.values.forEach { targetSnapshots ->
            try {
                val entities = MasterDataVersionStore.withIncomingVersion(
                    database = database,
                    token = expectedShopToken,
                    version = masterDataVersion,
                    validateOrigin = validateSource,
                ) {
                    applyRemoteSnapshotTarget(
                        database = database,
                        items = targetSnapshots,
                        schemaVersion = schemaVersion,
                        transactionFenceAuthority = transactionFenceAuthority,
                        snapshotShopToken = expectedShopToken,
                        validateSource = validateSource,
                    )
                }
                // Publication and the detailed log happen only for groups that wrote rows;
                // identical or superseded replays stay silent.
                if (entities.isNotEmpty()) {
                    validateSource()
                    // Room 事务提交成功后再发布库存状态。
                    publishCommittedInventoryStateBestEffort(
                        database = database,
                        expectedShopToken = expectedShopToken,
                        source = "remote_snapshots",
                    )
                    // Keyed type:id:spec. The value is null when the stored type matches no enum
                    // value; otherwise it is read from the just-published cache.
                    val availableSnapshot = entities.associate { entity ->
                        val targetType = GoodsInventoryTargetType.entries.firstOrNull {
                            it.value == entity.targetType
                        }
                        "${entity.targetType}:${entity.targetId}:${entity.specId}" to
                            targetType?.let { loadAvailableCount(it, entity.targetId) }
                    }
                    CoreLogger.i(
                        "GoodsInvTrace",
                        buildString {
                            append("stage=lan_inventory_applied")
                            append(" shopId=").append(expectedShopToken.shopId)
                            append(" schema=").append(schemaVersion)
                            append(" count=").append(entities.size)
                            append(" detail=").append(JSON.toJSONString(entities))
                            append(" availableAfter=").append(JSON.toJSONString(availableSnapshot))
                        },
                    )
                }
                appliedCounts += entities.size
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failures += e
                CoreLogger.e(
                    "GoodsInvTrace",
                    "inventory target import failed raw=${JSON.toJSONString(targetSnapshots)}",
                    e,
                )
            }
        }
        val appliedCount = appliedCounts.sum()
        ShopDataScope.requireUnchanged(expectedShopToken)
        // Sends an inventory-changed notification only on partial success, when some groups
        // applied and others failed, before the collected failures are passed to requireComplete.
        if (appliedCount > 0 && failures.isNotEmpty()) {
            OrderSyncBridge.notifyInventoryChanged()
        }
        SyncFailureIsolation.requireComplete(failures)
        return appliedCount
    }

    /**
     * 在一个 Room 事务内原子写入完整库存目标。
     *
     * @return 事务内写入的库存快照。
     */
    internal fun applyRemoteSnapshotTarget(
        database: CoreRoomDatabase,
        items: List<GoodsInventoryChangedItem>,
        schemaVersion: Int,
        transactionFenceAuthority: GoodsInventoryWriteAuthority,
        snapshotShopToken: ShopDataScopeToken,
        validateSource: () -> Unit,
    ): List<GoodsInventoryEntity> {
        // Checks that the fence authority belongs to the snapshot's shop and validates the whole
        // batch for the given schema. It then runs the inner overload inside one shop-scoped
        // transaction that also runs validateSource, collecting the written rows in applied.
        ShopDataScope.requireUnchanged(snapshotShopToken)
        val shopId = snapshotShopToken.shopId
        require(transactionFenceAuthority.shopId == shopId) {
            "库存绝对快照 fence 店铺不匹配"
        }
        GoodsInventoryRemoteSnapshotPolicy.requireValidBatch(items, schemaVersion)
        val applied = mutableListOf<GoodsInventoryEntity>()
        val goodsInventoryDao = database.goodsInventoryDao()
        ShopScopedDatabaseTransaction.run(
            database = database,
            token = snapshotShopToken,
            validateOrigin = validateSource,
        ) {
            // Items are applied in list order inside this transaction; a later item for the same
            // slot is compared against the entity written for the earlier one.
            applyRemoteSnapshotTarget(
                snapshotShopToken = snapshotShopToken,
                validateSource = validateSource,
                database = database,
                items = items,
                inventoryDao = goodsInventoryDao,
                requestShopId = shopId,
                nextEntities = applied,
                transactionFenceAuthority = transactionFenceAuthority,
            )
        }
        return applied
    }

    /**
     * 以远程绝对快照在事务内改写商品和规格库存，并在快照确认脏标记版本时清除该标记。
     */
    internal fun applyRemoteSnapshotTarget(
        snapshotShopToken: ShopDataScopeToken,
        validateSource: () -> Unit,
        database: CoreRoomDatabase,
        items: List<GoodsInventoryChangedItem>,
        inventoryDao: GoodsInventoryDao,
        requestShopId: Long,
        nextEntities: MutableList<GoodsInventoryEntity>,
        transactionFenceAuthority: GoodsInventoryWriteAuthority,
    ): Long {
        ShopDataScope.requireUnchanged(snapshotShopToken)
        validateSource()
        // Captured before any change and verified after the inventory write, so the transaction
        // fails if those pending order rows change during the snapshot import.
        val keptRows = ConfirmedLocalMutation.captureOrderProjectionPendingRows(
            database,
            snapshotShopToken,
        )
        val keyValueDao = database.coreKeyValueDao()
        // Mutable because applied items replace their entries, so a later item for the same slot
        // is judged against the row just decided.
        val existingByKey = if (items.isEmpty()) {
            mutableMapOf()
        } else {
            inventoryDao.getByTargets(
                targetTypes = items.map { it.targetType }.distinct(),
                targetIds = items.map { it.targetId }.distinct(),
                shopId = requestShopId,
            ).associateBy { entity ->
                entityKey(entity.targetType, entity.targetId, entity.specId)
            }.toMutableMap()
        }
        // Loads every marker for the shop, not only these targets. Entries are removed locally
        // only after a matching database delete.
        val dirtyMarkers = loadPersistentDirtyMarkerValues(
            database = database,
            shopId = requestShopId,
        ).toMutableMap()

        for (item in items) {
            // An unknown target type throws, which fails the whole group rather than skipping the
            // item.
            val targetType = GoodsInventoryTargetType.entries.firstOrNull { type ->
                type.value == item.targetType
            } ?: throw IllegalArgumentException("库存绝对快照目标类型无效")
            val specId = GoodsInventoryRemoteSnapshotPolicy.resolvedSpecId(item)
            val cacheKey = entityKey(targetType.value, item.targetId, specId)
            val markerKey = GoodsInventoryDirtyOutboxPolicy.markerKey(
                shopId = requestShopId,
                targetType = targetType.value,
                targetId = item.targetId,
                specId = specId,
            )
            val existing = existingByKey[cacheKey]
            // Reported in the conflict message only; the decision uses the accepted version from
            // InventoryReplicaVersionStore instead.
            val currentVersion = existing?.version ?: 0
            // Items reaching this point must carry a version and a remaining amount; a missing one
            // throws.
            val incomingVersion = requireNotNull(item.version)
            // Names are not taken from the item: they carry over from the existing row, and are
            // null for a new one.
            val newEntity = GoodsInventoryEntity(
                deptId = requestShopId,
                targetType = targetType.value,
                targetId = item.targetId,
                specId = specId,
                isSpec = item.isSpec || targetType == GoodsInventoryTargetType.SPEC,
                goodsName = existing?.goodsName,
                specName = existing?.specName,
                count = item.setCount,
                version = incomingVersion,
                deductCount = item.deductCount,
                remainToday = requireNotNull(item.remainToday),
                inventoryMode = item.inventoryMode,
                dailyLimit = item.dailyLimit,
                warningEnabled = item.warningEnabled,
                warningPercent = item.warningPercent,
            )
            val dirtyValue = dirtyMarkers[markerKey]
            // The local row counts as dirty only when a marker exists and names the existing row's
            // version.
            val isDirty = existing != null &&
                GoodsInventoryDirtyOutboxPolicy.matchesVersion(dirtyValue, existing.version)
            val isIdentical = existing != null && hasSameInventoryContent(existing, newEntity)
            val acceptedVersion = InventoryReplicaVersionStore.acceptedVersion(
                database = database,
                shopId = requestShopId,
                type = item.targetType,
                id = item.targetId,
                specId = specId,
                authority = transactionFenceAuthority,
            )
            // IGNORE_SUPERSEDED and IDENTICAL_REPLAY leave everything unchanged.
            // REJECT_STALE_OR_CONFLICT throws, failing the group. APPLY queues the new row,
            // records its version, and clears the marker.
            when (
                decideRemoteInventorySnapshot(
                    currentExists = existing != null,
                    currentVersion = acceptedVersion,
                    incomingVersion = incomingVersion,
                    currentTargetDirty = isDirty,
                    sameInventoryContent = isIdentical,
                    authoritative = true,
                )
            ) {
                RemoteInventorySnapshotDecision.IGNORE_SUPERSEDED -> Unit
                RemoteInventorySnapshotDecision.IDENTICAL_REPLAY -> Unit
                RemoteInventorySnapshotDecision.REJECT_STALE_OR_CONFLICT ->
                    error(
                        "INVENTORY_SNAPSHOT_STALE_OR_CONFLICT " +
                            "type=${targetType.value} id=${item.targetId} " +
                            "incomingVersion=$incomingVersion currentVersion=$currentVersion " +
                            "dirty=$isDirty",
                    )
                RemoteInventorySnapshotDecision.APPLY -> {
                    nextEntities += newEntity
                    InventoryReplicaVersionStore.recordInTransaction(
                        db = database,
                        entity = newEntity,
                        authority = transactionFenceAuthority,
                    )
                    existingByKey[cacheKey] = newEntity
                    if (dirtyValue != null) {
                        // The marker is deleted only if its stored value still equals the captured
                        // one, so a marker rewritten in the meantime survives.
                        val deleted = keyValueDao.deleteByKeyAndValue(
                            key = markerKey,
                            expectedValue = dirtyValue,
                        )
                        if (deleted == 1) {
                            // 标记删除只在数据库值仍等于捕获版本时成功；成功后才从本地缓存中移除。
                            dirtyMarkers.remove(markerKey)
                        }
                    }
                }
            }
        }

        // Writes all accepted rows together. Nothing is written when every item was ignored or
        // replayed.
        if (nextEntities.isNotEmpty()) {
            inventoryDao.insertAll(nextEntities)
        }
        keptRows.requireUnchanged()
        validateSource()
        return ShopDataScope.requireUnchanged(snapshotShopToken)
    }

    /** 判断远程快照是否不改变任何已缓存库存语义。 */
    private fun hasSameInventoryContent(
        entity: GoodsInventoryEntity,
        other: GoodsInventoryEntity,
    ): Boolean {
        return entity.targetType == other.targetType &&
            entity.targetId == other.targetId &&
            entity.specId == other.specId &&
            entity.isSpec == other.isSpec &&
            entity.count.sameInventoryValue(other.count) &&
            entity.deductCount.sameInventoryValue(other.deductCount) &&
            entity.remainToday.sameInventoryValue(other.remainToday) &&
            entity.inventoryMode == other.inventoryMode &&
            entity.dailyLimit.sameInventoryValue(other.dailyLimit) &&
            entity.warningEnabled == other.warningEnabled &&
            entity.warningPercent == other.warningPercent
    }

    /**
     * 比较库存数量时忽略 scale 差异：`BigDecimal.equals()` 会把 `1` 与 `1.0` 视为不同。
     */
    private fun BigDecimal?.sameInventoryValue(other: BigDecimal?): Boolean {
        // Example: 1 and 1.0 compare equal, null and null are equal, and null and 0 are not.
        return if (this != null && other != null) {
            compareTo(other) == 0
        } else {
            this == other
        }
    }

    /**
     * A null keys argument deletes every dirty marker for the current shop. A collection
     * containing only blank keys deletes nothing. Otherwise each marker is parsed and deleted when
     * its targetCacheKey is in the given set. Everything runs in one transaction under an
     * unchanged-shop check.
     */
    fun clearDirtySnapshots(keys: Collection<String>? = null) {
        val shopToken = ShopDataScope.captureToken()
        ShopDataScope.withUnchanged(shopToken) {
            val database = CoreDatabaseManager.getDatabase()
            database.runInTransaction {
                val prefix = GoodsInventoryDirtyOutboxPolicy.keyPrefix(shopToken.shopId)
                if (keys == null) {
                    database.coreKeyValueDao().deleteByKeyPrefix(prefix)
                    return@runInTransaction
                }
                val normalizedKeys = keys.filterNot { key -> key.isBlank() }.toSet()
                if (normalizedKeys.isEmpty()) {
                    return@runInTransaction
                }

                // Markers that fail to parse for this shop, where parse returns null, are kept.
                val markerKeys = database.coreKeyValueDao().getByKeyPrefix(prefix)
                    .mapNotNull { row ->
                        GoodsInventoryDirtyOutboxPolicy.parse(
                            key = row.key,
                            value = row.value,
                            expectedShopId = shopToken.shopId,
                        )
                    }
                    .filter { marker ->
                        marker.targetCacheKey in normalizedKeys
                    }
                    .map { marker -> marker.key }
                if (markerKeys.isNotEmpty()) {
                    database.coreKeyValueDao().deleteByKeys(markerKeys)
                }
            }
        }
    }

    /**
     * 在店铺事务内排除仍被阻塞的上报目标，只删除当前仍是本次上报版本的 marker。
     */
    fun clearReportedDirtyEntities(
        database: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        reportedEntities: Collection<GoodsInventoryEntity>,
    ) {
        // Every reported row must belong to the token's shop. Blocked targets are matched by type
        // and id, so all specs of a blocked target keep their markers. Deletes run inside
        // withBusinessLifecycle and one shop-scoped transaction.
        if (reportedEntities.isEmpty()) {
            return
        }
        require(reportedEntities.all { entity -> entity.deptId == shopToken.shopId }) {
            "库存上报结果包含其它店铺数据"
        }
        ConfirmedLocalMutation.withBusinessLifecycle {
            ShopScopedDatabaseTransaction.run(database, shopToken, {}) {
                val blockedTargets = ConfirmedLocalMutation.blockedInventoryReportTargets(
                    database = database,
                    token = shopToken,
                    targets = reportedEntities
                        .mapTo(HashSet()) { entity -> entity.targetType to entity.targetId },
                )
                val keyValueDao = database.coreKeyValueDao()
                reportedEntities
                    .filterNot { entity -> (entity.targetType to entity.targetId) in blockedTargets }
                    .forEach { entity ->
                        // 值匹配删除：marker 已被更新为其它版本时不会被删除。
                        keyValueDao.deleteByKeyAndValue(
                            key = dirtyMarkerKey(entity),
                            expectedValue = GoodsInventoryDirtyOutboxPolicy.markerValue(entity.version),
                        )
                    }
            }
        }
    }

    /**
     * Sets this owner's locks to exactly the requested amounts: increases are capped by
     * availability, decreases and releases are applied as given. It publishes occupancy only when
     * rows changed and returns a conflict for each capped increase.
     */
    fun syncLocks(
        ownerId: String,
        requests: List<GoodsInventoryLockRequest>,
        refreshLease: Boolean = false,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
    ): List<GoodsInventoryLockConflict> {
        GoodsInventoryLockValidationPolicy.requireValidOwner(ownerId)
        GoodsInventoryLockValidationPolicy.requireValidRequests(requests)
        return ShopDataScope.withUnchanged(expectedShopToken) {
            val shopId = expectedShopToken.shopId
            // The sync runs in one transaction, so its reads of other owners' totals and inventory
            // rows match the writes it makes.
            val result = CoreDatabaseManager.getDatabase().runInTransaction<Pair<List<GoodsInventoryLockConflict>, Boolean>> {
                syncLockRows(
                    ownerId = ownerId,
                    requests = requests,
                    refreshLease = refreshLease,
                    currentShopId = shopId,
                )
            }
            val conflicts = result.first
            if (result.second) {
                publishLockOccupancyBestEffort(expectedShopToken)
            }
            conflicts
        }
    }

    /** 将一组期望锁定数量同步到指定归属上；未出现的既有锁将被释放，已有锁会被原地更新。 */
    private fun syncLockRows(
        ownerId: String,
        requests: List<GoodsInventoryLockRequest>,
        refreshLease: Boolean,
        currentShopId: Long
    ): Pair<List<GoodsInventoryLockConflict>, Boolean> {
        val existingLocks = lockDao.getByOwner(ownerId, currentShopId)
            .associateBy { cacheKey(it.targetType, it.targetId) }
        // Requests with a non-positive count are dropped here, so they release any existing lock
        // on that target.
        val requestedLocks = requests
            .filter { GoodsInventoryQuantity.isPositive(it.count) }
            .associateBy { cacheKey(it.targetType, it.targetId) }
        // Other owners' totals are read without an expiry boundary and clamped to zero per target.
        val otherOwnersLockedCount = lockDao
            .getOtherOwnerLockQuantities(ownerId, currentShopId)
            .sumByInventoryTarget()
            .associate { total -> cacheKey(total.targetType, total.targetId) to total.lockedCount.coerceAtLeast(BigDecimal.ZERO) }
        val lockConflicts = mutableListOf<GoodsInventoryLockConflict>()
        val now = nowText()
        val deleteEntities = mutableListOf<GoodsInventoryLockEntity>()
        val upsertEntities = mutableListOf<GoodsInventoryLockEntity>()
        var lockDataChanged = false

        (existingLocks.keys + requestedLocks.keys).toSet().forEach { targetKey ->
            val existing = existingLocks[targetKey]
            val requested = requestedLocks[targetKey]
            val currentCount = existing?.lockedCount ?: GoodsInventoryQuantity.ZERO
            var desiredCount = requested?.count ?: GoodsInventoryQuantity.ZERO
            val delta = desiredCount.subtract(currentCount)

            // No change in amount. With refreshLease, a lock that is both held and still requested
            // only gets its updateTime renewed.
            if (GoodsInventoryQuantity.isZero(delta)) {
                if (refreshLease && existing != null && requested != null) {
                    upsertEntities += existing.copy(updateTime = now)
                }
                return@forEach
            }

            var lockRequest = requested
            // Only increases are capped; a decrease keeps the requested amount.
            if (delta.signum() > 0 && lockRequest != null) {
                val acquireCount = desiredCount.subtract(currentCount)
                val capResult = capLockByAvailable(lockRequest.copy(count = acquireCount), currentCount, otherOwnersLockedCount[targetKey] ?: GoodsInventoryQuantity.ZERO, currentShopId)
                capResult?.lockConflict?.let { lockConflicts += it }
                // A null cap result means no limit applied, so the full increase is accepted.
                lockRequest = capResult?.request ?: lockRequest.copy(count = acquireCount)
                desiredCount = currentCount.add(lockRequest.count)
            }

            val acceptedDelta = desiredCount.subtract(currentCount)
            // Capping can reduce the increase to zero; the existing row is then left as it is,
            // apart from the optional lease renewal.
            if (GoodsInventoryQuantity.isZero(acceptedDelta)) {
                if (refreshLease && existing != null && requested != null) {
                    upsertEntities += existing.copy(updateTime = now)
                }
                return@forEach
            }

            // A desired amount of zero or less deletes the existing lock; with no existing lock
            // there is nothing to do.
            if (!GoodsInventoryQuantity.isPositive(desiredCount)) {
                if (existing == null) return@forEach
                deleteEntities += existing
                lockDataChanged = true
                return@forEach
            }

            // Falls back to the existing row's stored type. A type string that matches no enum
            // value skips the target.
            val targetType = lockRequest?.targetType
                ?: GoodsInventoryTargetType.entries.firstOrNull { it.value == existing?.targetType }
                ?: return@forEach

            upsertEntities += GoodsInventoryLockEntity(
                deptId = currentShopId,
                ownerId = ownerId,
                targetType = targetType.value,
                targetId = lockRequest?.targetId ?: existing?.targetId ?: return@forEach,
                lockedCount = desiredCount,
                createTime = existing?.createTime ?: now,
                updateTime = now
            )
            lockDataChanged = true
        }

        // Deletes are applied before upserts.
        if (deleteEntities.isNotEmpty()) lockDao.deleteAll(deleteEntities)
        if (upsertEntities.isNotEmpty()) lockDao.insertAll(upsertEntities)
        return lockConflicts to lockDataChanged
    }

    /**
     * 按库存表当前可用量与其它归属的锁定量，限制当前归属本次可追加的锁定量；
     * 查询不到库存、可用量为负或无需限制时返回 null。
     */
    private fun capLockByAvailable(
        request: GoodsInventoryLockRequest,
        currentOwnerLockedCount: BigDecimal,
        otherOwnersLockedCount: BigDecimal,
        shopId: Long
    ): LockCapResult? {
        // The row is read through the dao getter, which resolves CoreDatabaseManager's current
        // database.
        val row = dao.getById(request.targetType.value, request.targetId, shopId) ?: return null
        val setCount = row.count ?: GoodsInventoryQuantity.UNLIMITED
        val actualAvailable = GoodsInventoryBalancePolicy.available(
            setCount, row.inventoryMode, row.dailyLimit, row.deductCount, row.remainToday
        )
        // A negative available amount returns null, so the request is not capped.
        if (actualAvailable.signum() < 0) return null

        val availableIncludingCurrentOwner = GoodsInventoryQuantity.normalize(
            actualAvailable.subtract(otherOwnersLockedCount).coerceAtLeast(BigDecimal.ZERO)
        )
        val desiredOwnerTotal = GoodsInventoryQuantity.normalize(
            currentOwnerLockedCount.add(request.count)
        )
        if (desiredOwnerTotal <= availableIncludingCurrentOwner) return null

        val allowedExtra = GoodsInventoryQuantity.normalize(
            availableIncludingCurrentOwner.subtract(currentOwnerLockedCount).coerceAtLeast(BigDecimal.ZERO)
        )
        CoreLogger.w(
            "GoodsInv",
            "锁库存冲突 ${request.targetType.value}:${request.targetId} " +
                "setCount=$setCount available=$actualAvailable " +
                "selfLocked=$currentOwnerLockedCount otherLocked=$otherOwnersLockedCount " +
                "availableIncludingSelf=$availableIncludingCurrentOwner desiredTotal=$desiredOwnerTotal " +
                "actualLockable=$availableIncludingCurrentOwner actualDelta=$allowedExtra"
        )
        return LockCapResult(
            request = request.copy(count = allowedExtra),
            lockConflict = GoodsInventoryLockConflict(
                targetType = request.targetType,
                targetId = request.targetId,
                desiredLockCount = desiredOwnerTotal,
                actualLockedCount = availableIncludingCurrentOwner,
                otherOwnersLockedCount = otherOwnersLockedCount
            )
        )
    }

    /**
     * Runs after the lock transaction. Any failure other than cancellation is only logged, so the
     * lock change stands even when the cache stays behind.
     */
    private fun publishLockOccupancyBestEffort(token: ShopDataScopeToken) {
        runCatching {
            refreshLockOccupancyCache(CoreDatabaseManager.database, token)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(
                "GoodsInv",
                "inventory lock cache publication failed shopId=${token.shopId} generation=${token.generation}",
                error
            )
        }
    }

    /**
     * Sums positive counts per type and id in first-seen order, keeping the latest request's other
     * fields. Example: GOODS 1 ×2 and GOODS 1 ×3 become GOODS 1 ×5; a 0 or negative entry is
     * ignored.
     */
    private fun mergeLockRequests(
        requests: List<GoodsInventoryLockRequest>
    ): Collection<GoodsInventoryLockRequest> {
        val merged = linkedMapOf<String, GoodsInventoryLockRequest>()
        requests.filter { GoodsInventoryQuantity.isPositive(it.count) }.forEach { request ->
            val key = cacheKey(request.targetType, request.targetId)
            val currentCount = merged[key]?.count ?: GoodsInventoryQuantity.ZERO
            merged[key] = request.copy(
                count = GoodsInventoryQuantity.normalize(currentCount.add(request.count))
            )
        }
        return merged.values
    }

    /** 叠加当前业务归属的锁定量，不释放同一归属以前已经持有的锁。 */
    fun lock(ownerId: String, requests: List<GoodsInventoryLockRequest>) {
        if (requests.isEmpty()) return
        GoodsInventoryLockValidationPolicy.requireValidOwner(ownerId)
        GoodsInventoryLockValidationPolicy.requireValidRequests(requests)
        val token = ShopDataScope.captureToken()
        ShopDataScope.withUnchanged(token) {
            val shopId = token.shopId
            val changed = CoreDatabaseManager.database.runInTransaction<Boolean> {
                val now = nowText()
                val existingLocks = lockDao.getByOwner(ownerId, shopId).associateBy { cacheKey(it.targetType, it.targetId) }
                val entities = mergeLockRequests(requests).map { request ->
                    val existing = existingLocks[cacheKey(request.targetType, request.targetId)]
                    // Example: an existing 2 plus a merged request of 3 stores 5, keeping the
                    // original createTime.
                    val desiredCount = GoodsInventoryQuantity.normalize(
                        (existing?.lockedCount ?: GoodsInventoryQuantity.ZERO).add(request.count)
                    )
                    GoodsInventoryLockEntity(
                        deptId = shopId,
                        ownerId = ownerId,
                        targetType = request.targetType.value,
                        targetId = request.targetId,
                        lockedCount = desiredCount,
                        createTime = existing?.createTime ?: now,
                        updateTime = now
                    )
                }
                if (entities.isEmpty()) return@runInTransaction false
                lockDao.insertAll(entities)
                true
            }
            if (changed) publishLockOccupancyBestEffort(token)
        }
    }

    /** 只减少当前归属的锁定量；不会清理其它归属对同一商品的锁。 */
    fun unlock(ownerId: String, requests: List<GoodsInventoryLockRequest>) {
        if (requests.isEmpty()) return
        GoodsInventoryLockValidationPolicy.requireValidOwner(ownerId)
        GoodsInventoryLockValidationPolicy.requireValidRequests(requests)
        val token = ShopDataScope.captureToken()
        ShopDataScope.withUnchanged(token) {
            val shopId = token.shopId
            val changed = CoreDatabaseManager.database.runInTransaction<Boolean> {
                val existingLocks = lockDao.getByOwner(ownerId, shopId).associateBy { cacheKey(it.targetType, it.targetId) }
                val now = nowText()
                val deleteEntities = mutableListOf<GoodsInventoryLockEntity>()
                val upsertEntities = mutableListOf<GoodsInventoryLockEntity>()
                mergeLockRequests(requests).forEach { request ->
                    val key = cacheKey(request.targetType, request.targetId)
                    val existing = existingLocks[key] ?: return@forEach
                    val nextCount = GoodsInventoryQuantity.normalize(
                        existing.lockedCount.subtract(request.count).coerceAtLeast(BigDecimal.ZERO)
                    )
                    if (GoodsInventoryQuantity.isZero(nextCount)) {
                        deleteEntities += existing
                    } else {
                        upsertEntities += existing.copy(lockedCount = nextCount, updateTime = now)
                    }
                }
                if (deleteEntities.isEmpty() && upsertEntities.isEmpty()) {
                    return@runInTransaction false
                }
                if (deleteEntities.isNotEmpty()) lockDao.deleteAll(deleteEntities)
                if (upsertEntities.isNotEmpty()) lockDao.insertAll(upsertEntities)
                true
            }
            if (changed) publishLockOccupancyBestEffort(token)
        }
    }

    /** 粗粒度清理某个业务归属下的全部锁，不影响其它归属。 */
    fun clearLocksByOwner(
        ownerId: String,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ) {
        GoodsInventoryLockValidationPolicy.requireValidOwner(ownerId)
        ShopDataScope.withUnchanged(expectedShopToken) {
            val shopId = expectedShopToken.shopId
            lockDao.deleteByOwner(ownerId, shopId)
            publishLockOccupancyBestEffort(expectedShopToken)
        }
    }

    /**
     * shopId and sourceToken identify the shop the state was built for, and sourceDatabase the
     * database instance it came from. request is the ticket of the publish that produced it.
     * snapshots is keyed type_id with locks subtracted, entitiesByKey is keyed type_id_spec, and
     * targetEntitiesByKey is keyed type_id.
     */
    private data class GoodsInventoryCacheState(
        val shopId: Long? = null,
        val revision: Long = 0L,
        val snapshots: Map<String, GoodsInventorySnapshot> = emptyMap(),
        val entitiesByKey: Map<String, GoodsInventoryEntity> = emptyMap(),
        val targetEntitiesByKey: Map<String, GoodsInventoryEntity> = emptyMap(),
        val sourceToken: ShopDataScopeToken? = null,
        val sourceDatabase: CoreRoomDatabase? = null,
        val request: Long = 0L
    )

    /**
     * Takes the registry's current authority for the shop and verifies it right away.
     */
    private fun captureFormalWriteAuthority(shopId: Long): GoodsInventoryWriteAuthority {
        return GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId).also { authority ->
            requireCapturedFormalWriteAuthority(authority)
        }
    }

    private fun requireCapturedFormalWriteAuthority(authority: GoodsInventoryWriteAuthority) {
        GoodsInventoryWriteAuthorityRegistry.requireCurrent(authority)
    }

    /**
     * The same registry check as requireCapturedFormalWriteAuthority; applyDeltas calls it after
     * its writes, inside the transaction block.
     */
    private fun requireFormalWriteAuthorityInCurrentTransaction(
        expected: GoodsInventoryWriteAuthority
    ) {
        GoodsInventoryWriteAuthorityRegistry.requireCurrent(expected)
    }

    /**
     * Markers must be written in the same transaction as their rows, so a rollback removes both;
     * outside a transaction the check throws.
     */
    private fun writeDirtyMarkersInCurrentTransaction(
        database: CoreRoomDatabase,
        entities: Collection<GoodsInventoryEntity>
    ) {
        if (entities.isEmpty()) return
        check(database.inTransaction()) {
            "库存待上报 marker 必须与库存实体在同一事务写入"
        }
        database.coreKeyValueDao().insertOrReplaceAll(prepareDirtyMarkers(entities))
    }

    /**
     * One marker per key. When several entities share a key, distinctBy keeps the first one, and
     * its version becomes the marker value.
     */
    internal fun prepareDirtyMarkers(
        entities: Collection<GoodsInventoryEntity>
    ): List<CoreKeyValueEntity> {
        return entities
            .distinctBy { dirtyMarkerKey(it) }
            .map { entity ->
                CoreKeyValueEntity(
                    key = dirtyMarkerKey(entity),
                    value = GoodsInventoryDirtyOutboxPolicy.markerValue(entity.version)
                )
            }
    }

    /**
     * Built from the entity's own deptId, so the marker lands under the shop that owns the row.
     */
    private fun dirtyMarkerKey(entity: GoodsInventoryEntity): String {
        return GoodsInventoryDirtyOutboxPolicy.markerKey(
            shopId = entity.deptId,
            targetType = entity.targetType,
            targetId = entity.targetId,
            specId = entity.specId
        )
    }

    private fun loadPersistentDirtyMarkerValues(
        database: CoreRoomDatabase,
        shopId: Long
    ): Map<String, String> {
        return database.coreKeyValueDao()
            .getByKeyPrefix(GoodsInventoryDirtyOutboxPolicy.keyPrefix(shopId))
            .associate { it.key to it.value }
    }

    /**
     * Returns true when the full refresh succeeded. Any other failure is logged and reported as
     * false; cancellation is rethrown.
     */
    internal fun publishCommittedInventoryStateBestEffort(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        source: String
    ): Boolean {
        // Like runCatching, but cancellation is rethrown instead of being reported as a failure.
        val result = try {
            ShopDataScope.requireUnchanged(expectedShopToken)
            refreshCache(database, expectedShopToken)
            Result.success(Unit)
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            Result.failure(throwable)
        }
        return result.onFailure { throwable ->
            CoreLogger.e(
                "GoodsInv",
                "inventory committed cache publication failed source=$source shopId=${expectedShopToken.shopId}",
                throwable
            )
        }.isSuccess
    }

    /**
     * Resolves the type by enum constant name and returns null when none matches. Lock totals are
     * then subtracted from the policy's available amount.
     */
    private fun GoodsInventoryEntity.toSnapshot(
        occupancyMap: Map<String, BigDecimal>
    ): GoodsInventorySnapshot? {
        val type = runCatching {
            GoodsInventoryTargetType.valueOf(targetType)
        }.getOrNull() ?: return null
        val occupied = occupancyMap[cacheKey(type, targetId)]
            ?: GoodsInventoryQuantity.ZERO
        // A null count is treated as UNLIMITED before the policy computes the available amount.
        val total = count ?: GoodsInventoryQuantity.UNLIMITED
        val currentAvailable = GoodsInventoryBalancePolicy.available(
            setCount = total,
            mode = inventoryMode,
            dailyLimit = dailyLimit,
            deductCount = deductCount,
            remainToday = remainToday
        )
        // A negative available amount is reported as UNLIMITED, unaffected by locks. Otherwise
        // locks are subtracted and floored at zero. Example: 10 available with 3 locked gives 7;
        // with 12 locked, 0.
        val available = if (currentAvailable < BigDecimal.ZERO) {
            GoodsInventoryQuantity.UNLIMITED
        } else {
            GoodsInventoryQuantity.normalize(
                currentAvailable
                    .subtract(occupied)
                    .coerceAtLeast(BigDecimal.ZERO)
            )
        }
        return GoodsInventorySnapshot(
            targetType = type,
            targetId = targetId,
            setCount = total,
            remainToday = available
        )
    }

    /**
     * For a negative count the result is UNLIMITED. TOTAL falls back to count minus the current
     * deduct. Other modes fall back to the current remaining amount, then the daily limit, then
     * the count. The requested value always wins, and clampRemain bounds the result.
     */
    private fun resolveNextRemain(
        count: BigDecimal,
        mode: String,
        dailyLimit: BigDecimal?,
        requestedRemain: BigDecimal?,
        current: GoodsInventoryEntity?
    ): BigDecimal {
        if (count < BigDecimal.ZERO) return GoodsInventoryQuantity.UNLIMITED
        val fallback = requestedRemain ?: if (mode == GoodsInventoryMode.TOTAL.value) {
            count.subtract(current?.let { it.snapshotDeductCount() } ?: GoodsInventoryQuantity.ZERO)
        } else {
            current?.remainToday ?: dailyLimit ?: count
        }
        return clampRemain(
            count = count,
            mode = mode,
            dailyLimit = dailyLimit,
            remain = fallback
        )
    }

    /**
     * PERIOD and BOTH are bounded by the daily limit when one is set; every other case is bounded
     * by the count. Example: PERIOD with limit 5, count 100 and remain 8 gives 5; TOTAL with count
     * 10 and remain 12 gives 10; a remain of −1 gives 0.
     */
    private fun clampRemain(
        count: BigDecimal,
        mode: String,
        dailyLimit: BigDecimal?,
        remain: BigDecimal
    ): BigDecimal {
        if (count < BigDecimal.ZERO) return GoodsInventoryQuantity.UNLIMITED
        val maxRemain = when {
            dailyLimit != null && (mode == GoodsInventoryMode.PERIOD.value || mode == GoodsInventoryMode.BOTH.value) ->
                dailyLimit
            else -> count
        }.coerceAtLeast(BigDecimal.ZERO)
        return GoodsInventoryQuantity.normalize(remain.coerceIn(BigDecimal.ZERO, maxRemain))
    }

    /**
     * Reads only the published cache; the result is null when the cache is not ready for the
     * current shop.
     */
    fun loadEntity(
        targetType: GoodsInventoryTargetType,
        targetId: Long,
        specId: Long = 0L
    ): GoodsInventoryEntity? {
        val state = currentCacheState() ?: return null
        return state.entitiesByKey[entityKey(targetType.value, targetId, specId)]
    }

    /**
     * Example: type "t", id 12 and spec 0 give "t_12_0". The same format is used by refreshCache,
     * set-count preparation and remote snapshots, so entries line up across them.
     */
    internal fun entityKey(
        targetType: String,
        targetId: Long,
        specId: Long = 0L
    ): String {
        return "${targetType}_${targetId}_$specId"
    }

    private fun GoodsInventorySnapshot.cacheKey(): String {
        return cacheKey(targetType, targetId)
    }

    /**
     * Produces the same text as the String overload given targetType.value, so enum-based and
     * row-based lookups hit the same entries.
     */
    private fun cacheKey(targetType: GoodsInventoryTargetType, targetId: Long): String {
        return "${targetType.value}_$targetId"
    }

    private fun cacheKey(targetType: String, targetId: Long): String {
        return "${targetType}_$targetId"
    }

    private fun nowText(): String {
        return CoreTimeManager.currentStorageDateTime()
    }

    // Locks older than five minutes count as expired.
    internal fun expiredLockBoundary(): String {
        return CoreTimeManager.formatStorageDateTime(System.currentTimeMillis() - 300_000L)
    }

    /**
     * Returns mode, daily limit and remaining amount from the target-level map, with UNLIMITED
     * filling the nulls and a null mode when the cache or the row is missing. The remaining amount
     * is the stored value, not reduced by locks.
     */
    fun loadPeriodConfig(targetType: GoodsInventoryTargetType, targetId: Long): Triple<String?, BigDecimal, BigDecimal>{
        val state = currentCacheState() ?: return Triple(null, GoodsInventoryQuantity.UNLIMITED, GoodsInventoryQuantity.UNLIMITED)
        val entity = state.targetEntitiesByKey[cacheKey(targetType, targetId)] ?: return Triple(null, GoodsInventoryQuantity.UNLIMITED, GoodsInventoryQuantity.UNLIMITED)
        return Triple(entity.inventoryMode, entity.dailyLimit ?: GoodsInventoryQuantity.UNLIMITED, entity.remainToday ?: GoodsInventoryQuantity.UNLIMITED)
    }

    /**
     * Carries the reduced request together with the conflict describing how far it was cut.
     */
    private data class LockCapResult(
        val request: GoodsInventoryLockRequest,
        val lockConflict: GoodsInventoryLockConflict?
    )
}
