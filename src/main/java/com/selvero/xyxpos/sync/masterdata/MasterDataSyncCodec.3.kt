package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/**
 * Validates master data sync snapshots and commits them to the local database.
 */
object MasterDataSyncCodec {
    private val ADVERTISEMENT_TABLE_NAMES = listOf("ad_plan", "ad_material")
    private val SETTLEMENT_CONFIG_TABLE_NAMES = MasterDataSettlementImpactPolicy.settlementTableNames

    /**
     * Writes each domain in its own transaction right away, but returns a completion that commits
     * the cache transfer, refreshes Room invalidation and surfaces failures. One failing domain
     * does not stop the others; its error is only thrown when the completion runs.
     */
    fun commitToDatabase(
        database: CoreRoomDatabase,
        envelope: MasterDataSyncEnvelope,
        transactionFenceAuthority: GoodsInventoryWriteAuthority,
        validateSource: () -> Unit,
        expectedShopToken: ShopDataScopeToken,
    ): () -> Unit {
        // Source and shop scope are checked before any envelope field is trusted, and again inside
        // every write transaction.
        validateSource()
        ShopDataScope.requireUnchanged(expectedShopToken)
        require(envelope.taskType == "master_data_initial_sync") {
            "Unsupported master data sync task type: ${envelope.taskType}"
        }
        val actualNames = envelope.tables.map { it.tableName }
        val actualSet = actualNames.toSet()
        // Duplicates must be rejected here, because the set comparison below would hide them and
        // associateBy would keep only one of each name.
        require(actualSet.size == actualNames.size) {
            "主数据快照包含重复表名: $actualNames"
        }
        val expectedNames = when (envelope.syncMode) {
            MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE -> FULL_TABLE_NAMES
            MasterDataSyncMode.SETTLEMENT_CONFIG_ONLY -> SETTLEMENT_CONFIG_TABLE_NAMES
            MasterDataSyncMode.ADVERTISEMENT_ONLY -> ADVERTISEMENT_TABLE_NAMES
            MasterDataSyncMode.TABLE_SNAPSHOT -> {
                require(envelope.tables.isNotEmpty()) { "TABLE_SNAPSHOT 至少需要一张表" }
                // Cache tasks are carried in core_key_value, so a partial snapshot that has tasks
                // must include that table.
                require(envelope.cacheTaskNames.isEmpty() || actualSet.contains("core_key_value")) {
                    "TABLE_SNAPSHOT 缓存任务缺少 core_key_value 表"
                }
                // Expected tables are the known full set narrowed to what arrived, so an unknown
                // table name fails the set check below. The import order follows FULL_TABLE_NAMES.
                FULL_TABLE_NAMES.filter(actualSet::contains)
            }
        }
        require(actualSet == expectedNames.toSet()) {
            "Invalid master data table set: expected=$expectedNames, actual=$actualNames"
        }
        val shopId = expectedShopToken.shopId
        require(expectedShopToken.shopId == envelope.shopId) {
            "Master data shop mismatch: expected=${expectedShopToken.shopId}, " +
                "actual=${envelope.shopId}"
        }
        val serving = transactionFenceAuthority as? GoodsInventoryWriteAuthority.ServingMaster
        // The fence must be a serving master whose shop, leader SN, revision and proof digest all
        // match the envelope. Both sourceSn and leaderSn must equal the fence's leader.
        require(
            transactionFenceAuthority.shopId == expectedShopToken.shopId &&
                transactionFenceAuthority.leaderSn == envelope.sourceSn &&
                transactionFenceAuthority.leaderSn == envelope.leaderSn &&
                serving != null &&
                serving.revision == envelope.leaderEpoch &&
                serving.proofDigest == envelope.leaderLeaseId
        ) {
            "Authoritative master data snapshot fence identity mismatch"
        }
        val orderedSnapshots = if (actualNames == expectedNames) {
            envelope.tables
        } else {
            CoreLogger.w(
                "MasterDataSyncCodec",
                "主数据表顺序不同，按接收端顺序导入 shopId=${expectedShopToken.shopId} " +
                    "mode=${envelope.syncMode} actual=$actualNames expected=$expectedNames"
            )
            val byName = envelope.tables.associateBy { it.tableName }
            // getValue cannot miss here: the names are unique and equal the expected set.
            expectedNames.map(byName::getValue)
        }
        // Set inside the domain transaction and applied once the caller runs the completion.
        var cacheTransfer: MasterDataCacheTransfer? = null
        // Dirty keys are exported once, before any inventory row is applied. Every row transaction
        // gets the same handoff set.
        val goodsInventoryDirtyKeys = if (
            envelope.tables.any { it.tableName == "goods_inventory" }
        ) {
            GoodsInventoryManager.exportDirtyKeysForHandoff().toSet()
        } else {
            emptySet()
        }
        val failures = mutableListOf<Exception>()
        val failedDomains = linkedSetOf<String>()
        val changedTables = linkedSetOf<String>()
        val failedInventoryRows = mutableListOf<Map<String, Any?>>()
        val importedInventoryIdentities = linkedSetOf<String>()
        try {
            // Inventory is imported first and row by row, each row in its own transaction. Failed
            // rows and imported identities must be known before the domain replacements below
            // receive them.
            for (snapshot in orderedSnapshots.filter { it.tableName == "goods_inventory" }) {
                // A structure failure is recorded; the rows are still offered to the row-level import.
                try {
                    MasterDataStructurePolicy.requireValidDomain(listOf(snapshot), orderedSnapshots)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures += e
                    failedDomains += MasterDataIsolationPolicy.domain(snapshot.tableName)
                    CoreLogger.e(
                        "MasterDataSyncCodec",
                        "master data inventory structure failed shopId=" +
                            "$shopId " +
                            "table=${snapshot.tableName} " +
                            "raw=${JSON.toJSONString(MasterDataStructurePolicy.rawRows(snapshot))}",
                        e
                    )
                }
                // An unreadable table has no rows to offer, so only its structure failure is
                // recorded.
                if (snapshot.unreadableTableJson != null) continue
                val selectorsValid = try {
                    validateRowSelectors(listOf(snapshot), envelope.syncMode)
                    true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures += e
                    // A selector failure retains every row of the snapshot, not just the offending
                    // ones.
                    failedInventoryRows += snapshot.rows
                    failedDomains += MasterDataIsolationPolicy.domain(snapshot.tableName)
                    CoreLogger.e(
                        "MasterDataSyncCodec",
                        "主数据库存选择器无效 shopId=$shopId table=$snapshot",
                        e
                    )
                    false
                }
                if (!selectorsValid) continue
                MasterDataInventoryImportPolicy.applyIndependentRows(
                    snapshot.rows,
                    { row -> MasterDataInventoryRowDecoder.identity(row, shopId) },
                    { row ->
                        database.runInTransaction {
                            validateSource()
                            ShopDataScope.requireUnchanged(expectedShopToken)
                            val changed = database.coreDao().applyAuthoritativeGoodsInventoryRow(
                                shopId = shopId,
                                row = row,
                                fence = transactionFenceAuthority,
                                handoffDirtyKeys = goodsInventoryDirtyKeys,
                            )
                            if (changed) changedTables += "goods_inventory"
                            importedInventoryIdentities += MasterDataInventoryRowDecoder.identity(row, shopId)
                        }
                    },
                    { rows, failure ->
                        failedInventoryRows += rows
                        failures += failure
                        failedDomains += MasterDataIsolationPolicy.domain("goods_inventory")
                        CoreLogger.e(
                            "MasterDataSyncCodec",
                            "master data inventory target import failed shopId=$shopId " +
                                "raw=${JSON.toJSONString(rows)}",
                            failure
                        )
                    },
                )
            }
            // Domains run smallest first; ties keep their first-appearance order. failedDomains
            // grows as the loop runs, so cache tasks only see failures from inventory and from
            // domains processed earlier.
            val domains = orderedSnapshots
                .filterNot { it.tableName == "goods_inventory" }
                .groupBy { MasterDataIsolationPolicy.domain(it.tableName) }
                .values
                .sortedBy { it.size }
            for (domainSnapshots in domains) {
                try {
                    MasterDataStructurePolicy.requireValidDomain(domainSnapshots, orderedSnapshots)
                    validateRowSelectors(domainSnapshots, envelope.syncMode)
                    MasterDataScopePolicy.validateIncoming(domainSnapshots, shopId)
                    MasterDataAdvertisementScopePolicy.validateTarget(
                        incomingTables = domainSnapshots,
                        advertisementTargetSn = envelope.advertisementTargetSn,
                        currentSn = {
                            JSON.parseObject(OrderSyncBridge.currentLocalDeviceInfoJson())
                                .getString("sn")
                                .orEmpty()
                        },
                    )
                    // Cache tasks are only derived by the domain that carries core_key_value.
                    val domainCacheTasks = if (domainSnapshots.any { it.tableName == "core_key_value" }) {
                        MasterDataCacheTransferPolicy.tasksDependingOnDomains(failedDomains)
                    } else {
                        emptySet()
                    }
                    val desks = domainSnapshots.firstOrNull { it.tableName == "desk_info" }
                    // Every desk row needs a positive id and ids must be unique. One bad row fails
                    // the whole domain before its transaction opens.
                    val incomingDeskIds = (desks?.rows ?: emptyList()).map {
                        val id = MasterDataRowValues.long_(it, "id")?.takeIf { value -> value > 0L }
                        requireNotNull(id) {
                            "主数据桌台资料缺少有效桌台 ID raw=${JSON.toJSONString(it)}"
                        }
                    }
                    require(incomingDeskIds.distinct().size == incomingDeskIds.size) {
                        "主数据桌台资料含重复 ID: $incomingDeskIds"
                    }
                    var domainChangedTables = emptySet<String>()
                    // A throw from validateSource or the scope checks rolls back this domain only.
                    // The second scope check guards against a shop switch during the replacement.
                    database.runInTransaction {
                        validateSource()
                        ShopDataScope.requireUnchanged(expectedShopToken)
                        domainChangedTables = database.coreDao().replaceAuthoritativeDomain(
                            shopId = shopId,
                            tables = domainSnapshots,
                            defaultSourceSn = envelope.sourceSn,
                            retainedInventoryRows = failedInventoryRows,
                            importedInventoryIdentities = importedInventoryIdentities,
                            beforeCommit = validateSource,
                        )
                        if (domainCacheTasks.isNotEmpty()) {
                            // Only recorded here; MasterDataCacheTransferPolicy.commit runs in the
                            // completion after a final scope check.
                            cacheTransfer = MasterDataCacheTransferPolicy.transfer(
                                envelope = envelope,
                                incomingDeskIds = incomingDeskIds,
                                failedDomains = failedDomains,
                                activatedTasks = domainCacheTasks,
                            )
                        }
                        ShopDataScope.requireUnchanged(expectedShopToken)
                    }
                    // Automatic syncs report every table in the domain as changed; manual requests
                    // report only what the DAO actually changed.
                    if (envelope.manualRequestId == null) {
                        changedTables += domainSnapshots.map { it.tableName }
                    } else {
                        changedTables += domainChangedTables
                    }
                    // Desk runtime state is applied after the domain commits. Its failures are
                    // recorded but do not mark the domain failed.
                    if (desks != null) {
                        try {
                            applyDeskRuntime(database, envelope, desks, expectedShopToken, validateSource)
                                ?.let { deskResult ->
                                    if (deskResult.changedCount > 0) changedTables += "desk_info"
                                    failures += deskResult.failures
                                }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            failures += e
                            CoreLogger.e(
                                "MasterDataSyncCodec",
                                "主数据桌态导入未完成 shopId=$shopId " +
                                    "version=${envelope.deskStatusVersion} " +
                                    "table=${JSON.toJSONString(desks)} " +
                                    "records=${JSON.toJSONString(envelope.deskStatusRecords)} " +
                                    "raw=${envelope.unreadableDeskStatusJson}",
                                e
                            )
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures += e
                    failedDomains += domainSnapshots.map { MasterDataIsolationPolicy.domain(it.tableName) }
                    CoreLogger.e(
                        "MasterDataSyncCodec",
                        "master data domain import failed " +
                            "shopId=$shopId " +
                            "raw=${JSON.toJSONString(domainSnapshots)}",
                        e
                    )
                }
            }
        } catch (failure: Throwable) {
            // The commit failure surfaces once the caller runs the completion.
            return {
                if (changedTables.isNotEmpty()) {
                    database.invalidationTracker.refreshVersionsAsync()
                }
                ShopDataScope.requireUnchanged(expectedShopToken)
                throw failure
            }
        }

        return {
            // If the shop changed after the writes, the cache transfer is not committed and no
            // refresh is triggered.
            ShopDataScope.requireUnchanged(expectedShopToken)
            cacheTransfer?.let { transfer ->
                MasterDataCacheTransferPolicy.commit(transfer, envelope, shopId)
            }
            if (changedTables.isNotEmpty()) {
                database.invalidationTracker.refreshVersionsAsync()
            }
            // Isolated failures surface only after successful domains have been committed and
            // refreshed. Each one is attached as a suppressed exception.
            if (failures.isNotEmpty()) {
                val error = IllegalStateException(
                    "Master data sync completed with isolated domain failures"
                )
                failures.forEach { error.addSuppressed(it) }
                throw error
            }
        }
    }

}
