package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object GoodsInventoryManager {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; failures go to the shared
     * handler.
     */
    private val mutationPublishScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("GoodsInventoryManager")
    )
    private val expiredLockCleanupInProgress = mutableSetOf<Pair<CoreRoomDatabase, ShopDataScopeToken>>()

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
        requests
            .filter { !GoodsInventoryQuantity.isZero(it.count) }
            .forEach { request ->
                val key = cacheKey(request.targetType, request.targetId)
                // For example, +2 then -2 on one target merges to zero and is dropped at the next
                // step.
                val merged = (mergedRequests[key]?.count ?: GoodsInventoryQuantity.ZERO) + request.count
                mergedRequests[key] = request.copy(count = GoodsInventoryQuantity.normalizeDelta(merged))
            }
        // Targets whose merged total is zero are removed; if none remain, the database is never
        // queried.
        val requestMap = mergedRequests
            .values
            .filter { !GoodsInventoryQuantity.isZero(it.count) }
            .takeIf { it.isNotEmpty() }
            ?: return emptyList()

        // Types and ids are queried as separate distinct lists, so rows are matched back below by
        // the combined key and only requested pairs are used.
        val currentRows = database.goodsInventoryDao().getByTargets(
            targetTypes = requestMap.map { it.targetType.value }.distinct(),
            targetIds = requestMap.map { it.targetId }.distinct(),
            shopId = shopId
        )
        val currentMap = currentRows.associateBy { entity -> cacheKey(entity.targetType, entity.targetId) }

        return requestMap.mapNotNull { request ->
            val current = currentMap[cacheKey(request.targetType, request.targetId)] ?: return@mapNotNull null
            buildDeltaEntity(
                request = request,
                current = current
            )?.let { updated ->
                PreparedGoodsInventoryDelta(
                    request = request,
                    current = current,
                    updated = updated
                )
            }
        }
    }

    private fun scheduleCommittedInventoryPublication(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        changedEntities: List<GoodsInventoryEntity>,
        hasOuterTransaction: Boolean
    ) {
        if (changedEntities.isEmpty()) return
        // Publication runs after this call returns, so its failures never reach the caller.
        mutationPublishScope.launch {
            publishCommittedInventory(expectedShopToken, changedEntities, hasOuterTransaction, database)
        }
    }

    private fun buildDeltaEntity(
        request: GoodsInventoryDelta,
        current: GoodsInventoryEntity
    ): GoodsInventoryEntity? {
        // A null count is treated as unlimited.
        val currentCount = current.count ?: GoodsInventoryQuantity.UNLIMITED
        // A negative stored count skips the request, and prepareDeltas drops it.
        if (currentCount.signum() < 0) return null
        val displayName = current.specName
            ?.takeIf { it.isNotBlank() }
            ?: current.goodsName
                ?.takeIf { it.isNotBlank() }
            ?: "${current.targetType}:${current.targetId}"
        val change = GoodsInventoryBalancePolicy.applyDelta(
            targetType = current.targetType,
            targetId = current.targetId,
            displayName = displayName,
            count = currentCount,
            inventoryMode = current.inventoryMode,
            dailyLimit = current.dailyLimit,
            deductCount = current.deductCount,
            remainToday = current.remainToday,
            delta = request.count
        )
        // The version is bumped and only deductCount and remainToday change; count itself is left
        // as stored.
        return current.copy(
            version = nextGoodsInventoryVersion(current.version),
            deductCount = change.deductCount,
            remainToday = change.remainToday,
        )
    }

    fun loadDirtyEntities(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        target: Pair<String, Long>? = null
    ): List<GoodsInventoryEntity> {
        ShopDataScope.requireUnchanged(token)
        scheduleExpiredLockCleanup(database, token)
        var entities: List<GoodsInventoryEntity> = emptyList()
        // The token is checked again inside the transaction and after it, so a shop change during
        // the read throws instead of returning rows.
        database.runInTransaction {
            ShopDataScope.requireUnchanged(token)
            // The trailing colon after the id keeps target 12 from also matching keys for 123.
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
            entities = dirtyCandidates.filter { entity ->
                GoodsInventoryDirtyOutboxPolicy.matchesVersion(
                    publishedVersion = outboxByKey[dirtyMarkerKey(entity)],
                    currentVersion = entity.version
                )
            }
            ShopDataScope.requireUnchanged(token)
        }
        ShopDataScope.requireUnchanged(token)
        return entities
    }

    private fun scheduleExpiredLockCleanup(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        val job = Pair(database, token)
        // At most one cleanup runs per database and token pair; a false add means one is already
        // running.
        val started = synchronized(expiredLockCleanupInProgress) {
            expiredLockCleanupInProgress.add(job)
        }
        if (!started) return
        val cleanupJob = try {
            mutationPublishScope.launch {
                cleanupExpiredLocks(database, token)
            }
        } catch (error: Exception) {
            synchronized(expiredLockCleanupInProgress) {
                expiredLockCleanupInProgress.remove(job)
            }
            throw error
        }
        // Runs on success, failure or cancellation, so the pair is always released.
        cleanupJob.invokeOnCompletion {
            synchronized(expiredLockCleanupInProgress) {
                expiredLockCleanupInProgress.remove(job)
            }
        }
    }

    fun exportDirtyKeysForHandoff(): List<String> {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.getDatabase()
        // Keys are deduplicated and sorted so the result does not depend on row order.
        return loadDirtyEntities(database, token)
            .map { entity -> cacheKey(entity.targetType, entity.targetId) }
            .distinct()
            .sorted()
    }

}
