package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.generated.dao.GoodsInventoryDao
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal

object GoodsInventoryManager {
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
        // Pending order-projection rows are captured before any write and re-checked at the end,
        // so the batch fails if they change while the snapshot is being applied.
        val keptRows = ConfirmedLocalMutation.captureOrderProjectionPendingRows(
            database,
            snapshotShopToken,
        )
        val keyValueDao = database.coreKeyValueDao()
        // An empty snapshot skips the query entirely and still goes through the final checks.
        val existingByKey = if (items.isEmpty()) {
            mutableMapOf()
        } else {
            // Types and ids are filtered independently, so the query can return rows for type/id
            // pairs not in the snapshot. Lookups use the full key, so those extra rows are never
            // matched.
            inventoryDao.getByTargets(
                targetTypes = items.map { it.targetType }.distinct(),
                targetIds = items.map { it.targetId }.distinct(),
                deptId = requestShopId,
            ).associateBy { entity ->
                entityKey(entity.targetType, entity.targetId, entity.specId)
            }.toMutableMap()
        }
        val dirtyMarkers = loadPersistentDirtyMarkerValues(
            database = database,
            shopId = requestShopId,
        ).toMutableMap()

        for (item in items) {
            val targetType = GoodsInventoryTargetType.entries.firstOrNull { type ->
                type.value == item.targetType
            } ?: throw IllegalArgumentException("库存绝对快照目标类型无效")
            // The same resolved specId feeds both the cache key and the marker key, so they always
            // refer to the same target.
            val specId = GoodsInventoryRemoteSnapshotPolicy.resolvedSpecId(item)
            val cacheKey = entityKey(targetType.value, item.targetId, specId)
            val markerKey = GoodsInventoryDirtyOutboxPolicy.markerKey(
                shopId = requestShopId,
                targetType = targetType.value,
                targetId = item.targetId,
                specId = specId,
            )
            val existing = existingByKey[cacheKey]
            // Zero stands for "no local row" and is used only in the conflict message.
            val currentVersion = existing?.version ?: 0
            // A snapshot item without a version fails the whole call.
            val incomingVersion = requireNotNull(item.version)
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
            // A marker confirms the snapshot only when its recorded version equals the local row's
            // version. A marker for any other version does not count.
            val isDirty = existing != null &&
                GoodsInventoryDirtyOutboxPolicy.matchesVersion(dirtyValue, existing.version)
            val isIdentical = existing != null && hasSameInventoryContent(existing, newEntity)
            val acceptedVersion = InventoryReplicaVersionStore.acceptedVersion(
                database = database,
                shopId = requestShopId,
                targetType = item.targetType,
                targetId = item.targetId,
                specId = specId,
                fence = transactionFenceAuthority,
            )
            when (
                decideRemoteInventorySnapshot(
                    hasLocalEntity = existing != null,
                    acceptedReplicaVersion = acceptedVersion,
                    incomingVersion = incomingVersion,
                    isConfirmedBySnapshot = isDirty,
                    isIdenticalReplay = isIdentical,
                    isCredibleFullSync = true,
                )
            ) {
                // Ignored and replayed items write nothing and leave their dirty marker in place.
                RemoteInventorySnapshotDecision.IGNORE_SUPERSEDED -> Unit
                RemoteInventorySnapshotDecision.IDENTICAL_REPLAY -> Unit
                // Throwing here aborts before insertAll, so no item from this snapshot is inserted
                // by this call.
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
                        database = database,
                        entity = newEntity,
                        fence = transactionFenceAuthority,
                    )
                    // A later item with the same key in this snapshot is compared against this new
                    // entity, not the old row.
                    existingByKey[cacheKey] = newEntity
                    if (dirtyValue != null) {
                        val deleted = keyValueDao.deleteByKeyAndValue(
                            key = markerKey,
                            value = dirtyValue,
                        )
                        if (deleted == 1) {
                            // 标记删除只在数据库值仍等于捕获版本时成功；成功后才从本地缓存中移除。
                            dirtyMarkers.remove(markerKey)
                        }
                    }
                }
            }
        }

        // nextEntities belongs to the caller. Anything already in it is inserted together with
        // this snapshot's entities.
        if (nextEntities.isNotEmpty()) {
            inventoryDao.insertAll(nextEntities)
        }
        // Runs after insertAll, so changes made by this method's own writes are part of the check.
        keptRows.requireUnchanged()
        validateSource()
        // The shop token is checked both before and after the writes, so a shop switch during the
        // apply makes it fail. The Long it returns is this method's result.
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
        // Two nulls are equal, but null never equals a value, including zero.
        return if (this != null && other != null) {
            compareTo(other) == 0
        } else {
            this == other
        }
    }

    fun clearDirtySnapshots(keys: Collection<String>? = null) {
        val shopToken = ShopDataScope.captureToken()
        ShopDataScope.withUnchanged(shopToken) {
            val database = CoreDatabaseManager.getDatabase()
            database.runInTransaction {
                val prefix = GoodsInventoryDirtyOutboxPolicy.keyPrefix(shopToken.shopId)
                // Passing null clears every marker of the shop. An empty or all-blank collection
                // clears none.
                if (keys == null) {
                    database.coreKeyValueDao().deleteByKeyPrefix(prefix)
                    return@runInTransaction
                }
                val normalizedKeys = keys.filterNot { key -> key.isBlank() }.toSet()
                if (normalizedKeys.isEmpty()) {
                    return@runInTransaction
                }

                // Keys are matched against each marker's target cache key, not the raw row key.
                // Rows that parse returns null for, such as unreadable rows or rows from another
                // shop, are skipped.
                val markerKeys = database.coreKeyValueDao().getByKeyPrefix(prefix)
                    .mapNotNull { row ->
                        GoodsInventoryDirtyOutboxPolicy.parse(
                            key = row.key,
                            value = row.value,
                            currentShopId = shopToken.shopId,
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
        // An empty result returns before the shop check and opens no transaction.
        if (reportedEntities.isEmpty()) {
            return
        }
        // Entities from a mixed-shop result are rejected before any marker is deleted.
        require(reportedEntities.all { entity -> entity.deptId == shopToken.shopId }) {
            "库存上报结果包含其它店铺数据"
        }
        ConfirmedLocalMutation.withBusinessLifecycle {
            ShopScopedDatabaseTransaction.run(database, shopToken, {}) {
                // Blocking is decided per type and id, so every spec of a blocked target keeps its
                // marker.
                val blockedTargets = ConfirmedLocalMutation.blockedInventoryReportTargets(
                    database = database,
                    expectedShopToken = shopToken,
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
                            value = GoodsInventoryDirtyOutboxPolicy.markerValue(entity.version),
                        )
                    }
            }
        }
    }

    fun syncLocks(
        ownerId: String,
        requests: List<GoodsInventoryLockRequest>,
        refreshLease: Boolean = false,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
    ): List<GoodsInventoryLockConflict> {
        // Validation runs before the shop check and before any transaction is opened.
        GoodsInventoryLockValidationPolicy.requireValidOwner(ownerId)
        GoodsInventoryLockValidationPolicy.requireValidRequests(requests)
        return ShopDataScope.withUnchanged(expectedShopToken) {
            val shopId = expectedShopToken.shopId
            val result = CoreDatabaseManager.getDatabase().runInTransaction {
                syncLockRows(
                    ownerId = ownerId,
                    requests = requests,
                    refreshLease = refreshLease,
                    shopId = shopId,
                )
            }
            val conflicts = result.first
            // Occupancy is published after the transaction returns, and only when the second flag
            // reports a change.
            if (result.second) {
                publishLockOccupancyBestEffort(expectedShopToken)
            }
            conflicts
        }
    }
}
