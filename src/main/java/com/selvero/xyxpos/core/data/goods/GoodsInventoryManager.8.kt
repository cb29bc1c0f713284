package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.math.BigDecimal
import java.util.concurrent.CancellationException

// This file shows one part of the GoodsInventoryManager object: the write-authority checks,
// the dirty-marker persistence, the snapshot and remain calculations, the cache lookups,
// and the private cache-state and lock-result holder types.
// Members used here but declared in other parts of the class:
//   private fun currentCacheState(): GoodsInventoryCacheState?
//   fun refreshCache(database: CoreRoomDatabase, token: ShopDataScopeToken, function: ...), whose last parameter has a default
object GoodsInventoryManager {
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

    private fun captureFormalWriteAuthority(shopId: Long): GoodsInventoryWriteAuthority {
        return GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId).also { authority ->
            requireCapturedFormalWriteAuthority(authority)
        }
    }

    private fun requireCapturedFormalWriteAuthority(authority: GoodsInventoryWriteAuthority) {
        GoodsInventoryWriteAuthorityRegistry.requireCurrent(authority)
    }

    private fun requireFormalWriteAuthorityInCurrentTransaction(
        expected: GoodsInventoryWriteAuthority
    ) {
        GoodsInventoryWriteAuthorityRegistry.requireCurrent(expected)
    }

    private fun writeDirtyMarkersInCurrentTransaction(
        database: CoreRoomDatabase,
        entities: Collection<GoodsInventoryEntity>
    ) {
        if (entities.isEmpty()) return
        // Markers must commit or roll back together with the inventory rows they describe. An
        // empty batch returns before this check, so it needs no transaction.
        check(database.inTransaction()) {
            "库存待上报 marker 必须与库存实体在同一事务写入"
        }
        database.coreKeyValueDao().insertOrReplaceAll(prepareDirtyMarkers(entities))
    }

    internal fun prepareDirtyMarkers(
        entities: Collection<GoodsInventoryEntity>
    ): List<CoreKeyValueEntity> {
        // Duplicate keys keep only the first entity, so the marker carries that entity's version.
        return entities
            .distinctBy { dirtyMarkerKey(it) }
            .map { entity ->
                CoreKeyValueEntity(
                    key = dirtyMarkerKey(entity),
                    value = GoodsInventoryDirtyOutboxPolicy.markerValue(entity.version)
                )
            }
    }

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
        // Only markers under this shop's key prefix are read, keyed by their full marker key.
        return database.coreKeyValueDao()
            .getByKeyPrefix(GoodsInventoryDirtyOutboxPolicy.keyPrefix(shopId))
            .associate { it.key to it.value }
    }

    internal fun publishCommittedInventoryStateBestEffort(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        source: String
    ): Boolean {
        // Like runCatching, but cancellation is rethrown instead of being reported as a failure.
        val result = try {
            // Checked before refreshing, so a changed shop scope is logged as a failed publication
            // instead of refreshing the cache.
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

    private fun GoodsInventoryEntity.toSnapshot(
        occupancyMap: Map<String, BigDecimal>
    ): GoodsInventorySnapshot? {
        // A targetType string that is not a known enum name yields no snapshot rather than an
        // exception.
        val type = runCatching {
            GoodsInventoryTargetType.valueOf(targetType)
        }.getOrNull() ?: return null
        val occupied = occupancyMap[cacheKey(type, targetId)]
            ?: GoodsInventoryQuantity.ZERO
        val total = count ?: GoodsInventoryQuantity.UNLIMITED
        val currentAvailable = GoodsInventoryBalancePolicy.available(
            count = total,
            inventoryMode = inventoryMode,
            dailyLimit = dailyLimit,
            deductCount = deductCount,
            remainToday = remainToday
        )
        // A negative balance from the policy means unlimited, so occupancy is not subtracted
        // there; otherwise occupancy is subtracted and floored at zero, e.g. 10 available with 3
        // occupied gives 7, and with 12 occupied gives 0.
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
            total = total,
            available = available
        )
    }

    private fun resolveNextRemain(
        count: BigDecimal,
        mode: String,
        dailyLimit: BigDecimal?,
        requestedRemain: BigDecimal?,
        current: GoodsInventoryEntity?
    ): BigDecimal {
        // A negative count means unlimited stock, so no remain is derived or clamped.
        if (count < BigDecimal.ZERO) return GoodsInventoryQuantity.UNLIMITED
        // An explicit requested remain always wins. In TOTAL mode the fallback is count minus what
        // the current row has deducted, e.g. 10 − 3 = 7; other modes keep the current remainToday,
        // then dailyLimit, then count.
        val fallback = requestedRemain ?: if (mode == GoodsInventoryMode.TOTAL.value) {
            count.subtract(current?.let { snapshotDeductCount(it) } ?: GoodsInventoryQuantity.ZERO)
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

    private fun clampRemain(
        count: BigDecimal,
        mode: String,
        dailyLimit: BigDecimal?,
        remain: BigDecimal
    ): BigDecimal {
        if (count < BigDecimal.ZERO) return GoodsInventoryQuantity.UNLIMITED
        val maxRemain = when {
            // The cap is dailyLimit only in PERIOD or BOTH mode when one is set, and count
            // otherwise; a negative cap becomes zero. E.g. remain 15 with dailyLimit 8 gives 8,
            // and remain −2 gives 0.
            dailyLimit != null && (mode == GoodsInventoryMode.PERIOD.value || mode == GoodsInventoryMode.BOTH.value) ->
                dailyLimit
            else -> count
        }.coerceAtLeast(BigDecimal.ZERO)
        return GoodsInventoryQuantity.normalize(remain.coerceIn(BigDecimal.ZERO, maxRemain))
    }

    fun loadEntity(
        targetType: GoodsInventoryTargetType,
        targetId: Long,
        specId: Long = 0L
    ): GoodsInventoryEntity? {
        val state = currentCacheState() ?: return null
        return state.entitiesByKey[entityKey(targetType.value, targetId, specId)]
    }

    internal fun entityKey(
        targetType: String,
        targetId: Long,
        specId: Long = 0L
    ): String {
        // Entity keys include specId, while cache keys are per target only, so every spec of a
        // target shares one snapshot and one occupancy entry.
        return "${targetType}_${targetId}_$specId"
    }

    private fun GoodsInventorySnapshot.cacheKey(): String {
        return cacheKey(targetType, targetId)
    }

    private fun cacheKey(targetType: GoodsInventoryTargetType, targetId: Long): String {
        return "${targetType.value}_$targetId"
    }

    /**
     * Must build the same string as the enum overload so lookups from entity fields and from enum
     * values agree.
     */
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

    fun loadPeriodConfig(targetType: GoodsInventoryTargetType, targetId: Long): Triple<String?, BigDecimal, BigDecimal>{
        // With no cache or no row for the target, the mode is null and both limits are unlimited.
        val state = currentCacheState() ?: return Triple(null, GoodsInventoryQuantity.UNLIMITED, GoodsInventoryQuantity.UNLIMITED)
        val entity = state.targetEntitiesByKey[cacheKey(targetType, targetId)] ?: return Triple(null, GoodsInventoryQuantity.UNLIMITED, GoodsInventoryQuantity.UNLIMITED)
        return Triple(entity.inventoryMode, entity.dailyLimit ?: GoodsInventoryQuantity.UNLIMITED, entity.remainToday ?: GoodsInventoryQuantity.UNLIMITED)
    }

    private data class LockCapResult(
        val request: GoodsInventoryLockRequest,
        val lockConflict: GoodsInventoryLockConflict?
    )
}
