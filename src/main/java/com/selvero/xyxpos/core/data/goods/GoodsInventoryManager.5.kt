package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/**
 * 商品库存唯一权威层。
 *
 * 库存按 target_type + target_id + spec_id 真源区分：
 * - spec_id = 0：商品级库存快照
 * - spec_id > 0：规格级库存快照
 *
 * 后续所有入账、冻结与释放，都必须从这里进入。
 */
object GoodsInventoryManager {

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
        // Each inventory slot (type, id, resolved spec id) gets its own version-store call and
        // transaction, so one failing slot does not roll back slots that already committed.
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
                    expectedShopToken = expectedShopToken,
                    masterDataVersion = masterDataVersion,
                    validateSource = validateSource,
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
                // An empty result skips publishing and logging but still adds zero to the total.
                if (entities.isNotEmpty()) {
                    validateSource()
                    // Room 事务提交成功后再发布库存状态。
                    publishCommittedInventoryStateBestEffort(
                        database = database,
                        expectedShopToken = expectedShopToken,
                        source = "remote_snapshots",
                    )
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
        // Checked again after the loop so a shop switch during the batch fails here instead of
        // returning a count.
        ShopDataScope.requireUnchanged(expectedShopToken)
        // When some slots committed and others failed, this runs before requireComplete so the
        // committed changes are still announced if that call ends with an error.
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
    private fun applyRemoteSnapshotTarget(
        database: CoreRoomDatabase,
        items: List<GoodsInventoryChangedItem>,
        schemaVersion: Int,
        transactionFenceAuthority: GoodsInventoryWriteAuthority,
        snapshotShopToken: ShopDataScopeToken,
        validateSource: () -> Unit,
    ): List<GoodsInventoryEntity> {
        ShopDataScope.requireUnchanged(snapshotShopToken)
        val shopId = snapshotShopToken.shopId
        // The write fence must belong to the same shop as the snapshot token, or the call fails
        // before any write.
        require(transactionFenceAuthority.shopId == shopId) {
            "库存绝对快照 fence 店铺不匹配"
        }
        // The batch is validated before the transaction opens, so an invalid batch writes nothing.
        GoodsInventoryRemoteSnapshotPolicy.requireValidBatch(items, schemaVersion)
        val applied = mutableListOf<GoodsInventoryEntity>()
        val goodsInventoryDao = database.goodsInventoryDao()
        ShopScopedDatabaseTransaction.run(
            database = database,
            expectedShopToken = snapshotShopToken,
            validateSource = validateSource,
        ) {
            // 同一库存槽位只取本批最后一条快照。
            val submittedAt = System.currentTimeMillis()
            // Callers pass one slot's snapshots, so this normally yields a single entry. The last
            // item in list order wins.
            val latestByTarget = items
                .groupBy {
                    Triple(
                        it.targetType,
                        it.targetId,
                        GoodsInventoryRemoteSnapshotPolicy.resolvedSpecId(it),
                    )
                }
                .mapValues { (_, targetItems) -> targetItems.last() }
                .values
                .toList()
            latestByTarget.forEach { item ->
                val specId = GoodsInventoryRemoteSnapshotPolicy.resolvedSpecId(item)
                val current = goodsInventoryDao.getByTarget(
                    shopId = shopId,
                    targetType = item.targetType,
                    targetId = item.targetId,
                    specId = specId,
                )
                val merged = GoodsInventoryRemoteSnapshotPolicy.mergeInventory(
                    current = current,
                    incoming = item,
                    incomingSpecId = specId,
                    incomingShopId = shopId,
                    submittedAt = submittedAt,
                )
                // A null merge means the policy kept the current row, so nothing is written.
                if (merged != null) {
                    GoodsInventoryWriteProjectionService.persistProjection(
                        database = database,
                        goodsInventoryDao = goodsInventoryDao,
                        goodsWriteDaoProvider = { database.goodsWriteDao() },
                        inventory = merged,
                        shopTokenAuthority = snapshotShopToken,
                        transactionFenceAuthority = transactionFenceAuthority,
                        validateSource = validateSource,
                    )
                    // A rewrite with the same version and payload is still persisted but is not
                    // reported as applied. A slot with no stored row always counts.
                    if (current?.version != merged.version || current?.payload != merged.payload) {
                        applied += merged
                    }
                }
            }
        }
        return applied
    }
}
