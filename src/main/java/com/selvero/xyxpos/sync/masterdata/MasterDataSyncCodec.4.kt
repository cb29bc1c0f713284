package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshotWarnings
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersions
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Imports master data snapshots and single inventory rows for one shop, keeping local desk status,
 * pending local mutations and the shop scope intact.
 */
internal object MasterDataSyncCodec {

    private val ADVERTISEMENT_TABLE_NAMES = listOf("ad_plan", "ad_material")

/**
 * Returns a per-row handler. The changed sets are updated only after the transaction returns, so a
 * row that throws is never reported as changed.
 */
private fun commitInventoryRow(
    shopId: Long,
    database: CoreRoomDatabase,
    changedTables: MutableSet<String>,
    changedTargets: MutableSet<Pair<String, Long>>,
    token: ShopDataScopeToken,
    protectedKeys: Set<DeferredMutationKey>,
    authority: GoodsInventoryWriteAuthority,
    commitSnapshot: () -> Unit,
): (Map<String, Any?>) -> Unit = { row ->
    val (entity, warnings) = MasterDataInventoryRowDecoder.decode(row, shopId)
    if (warnings.isIncomplete) {
        // A row with incomplete warning settings is still applied. The stored warning
        // configuration is used instead, and the raw row is logged.
        CoreLogger.w(
            "MasterDataSyncCodec",
            "主数据库存缺少预警配置，使用已保存配置 shopId=$shopId raw=${JSON.toJSONString(row)}",
        )
    }
    database.runInTransaction {
        applyInventoryRowInTransaction(
            database = database,
            token = token,
            entity = entity,
            warnings = warnings,
            protectedKeys = protectedKeys,
            shopId = shopId,
            authority = authority,
            commitSnapshot = commitSnapshot,
        )
    }
    changedTables += "goods_inventory"
    changedTargets += entity.targetType to entity.targetId
}

    /**
     * Must run inside a transaction opened by the caller.
     */
    private fun applyInventoryRowInTransaction(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    entity: GoodsInventoryEntity,
    warnings: GoodsInventorySnapshotWarnings,
    protectedKeys: Set<DeferredMutationKey>,
    shopId: Long,
    authority: GoodsInventoryWriteAuthority,
    commitSnapshot: () -> Unit,
) {
    // commitSnapshot runs inside the same protected block and transaction as the row write, so
    // both persist or neither does.
    ConfirmedLocalMutation.withPendingRowsProtected(database, token) {
        applyInventoryItem(database, entity, warnings, protectedKeys, shopId, authority)
        commitSnapshot()
    }
}

    /**
     * Results are returned through the mutable sets and the two refs. onCommitted runs only after
     * every write and both scope checks have passed.
     */
    private fun commitSnapshotTables(
    shopId: Long,
    database: CoreRoomDatabase,
    incoming: List<MasterDataTableSnapshot>,
    changedDomains: MutableSet<String>,
    token: ShopDataScopeToken,
    envelope: MasterDataSyncEnvelope,
    importedKeys: MutableSet<CoreKeyValueRow>,
    pendingRows: List<MutationOperationEntity>,
    failures: MutableList<Throwable>,
    protectedKeys: MutableSet<DeferredMutationKey>,
    deskTable: MasterDataTableSnapshot?,
    tableIds: List<Long>,
    advertisementRef: Ref.ObjectRef<ImportedAdvertisementSnapshot?>,
    tablesRef: Ref.ObjectRef<Set<String>>,
    onCommitted: () -> Unit,
) {
    ConfirmedLocalMutation.withPendingRowsProtected(database, token) {
            // Only failures added during this call count toward the unchanged check and the domain
            // marking below.
            val failuresBefore = failures.size
            val importPreparedTables =
                when {
                    incoming.any { MasterDataIsolationPolicy.domain(it.tableName) == "goods" } ->
                MasterDataCatalogImportPolicy.prepare(
                    incoming,
                    currentCoreTables = { readLocalGoodsCatalog(database, shopId) },
                    shopId = shopId,
                    pendingRows = pendingRows,
                    importedKeys = importedKeys,
                ) { label, row, throwable ->
                    failures += throwable
                    CoreLogger.e(
                        "MasterDataSyncCodec",
                        "master data catalog import failed shopId=$shopId table=$label raw=${JSON.toJSONString(row)}",
                        throwable,
                    )
                }
            incoming.any { it.tableName in ADVERTISEMENT_TABLE_NAMES } ->
                MasterDataAdvertisementImportPolicy.prepare(
                    incoming,
                    {
                        listOf(
                            MasterDataTableSnapshot("ad_plan", database.adPlanDao().getAll(shopId).map { it.toRowMap() }),
                            MasterDataTableSnapshot("ad_material", database.adMaterialDao().getAll(shopId).map { it.toRowMap() }),
                        )
                    },
                    { label, row, throwable ->
                        failures += throwable
                        CoreLogger.e(
                            "MasterDataSyncCodec",
                            "master data advertisement import failed shopId=$shopId table=$label raw=${JSON.toJSONString(row)}",
                            throwable,
                        )
                    },
                    envelope.advertisementTargetSn,
                )
            incoming.any { it.tableName in MasterDataConfigurationImportPolicy.tables } ->
                MasterDataConfigurationImportPolicy.prepare(
                    tables = incoming,
                    currentConfigurationTables = { currentConfigurationTables(database, shopId, incoming) },
                    committer = { row, key -> row.longValue(key) },
                ) { label, row, throwable ->
                    failures += throwable
                    CoreLogger.e(
                        "MasterDataSyncCodec",
                        "master data configuration import failed shopId=$shopId table=$label raw=${JSON.toJSONString(row, SerializerFeature.WriteMapNullValue)}",
                        throwable,
                    )
                }
            else ->
                incoming.map { table ->
                    if (table.tableName != "core_key_value") return@map table
                    table.copy(
                        rows = MasterDataCacheTransferPolicy.incomingRows(
                            table = table,
                            shopId = shopId,
                            taskNames = MasterDataCacheTransferPolicy.incomingTaskNames(
                                envelope.syncMode,
                                envelope.cacheTaskNames,
                            ),
                            taskRuntimeKeys = protectedKeys,
                        ) { row, throwable ->
                            failures += throwable
                            CoreLogger.e(
                                "MasterDataSyncCodec",
                                "master data cache row failed shopId=$shopId raw=${JSON.toJSONString(row)}",
                                throwable,
                            )
                        },
                    )
                }
            }
            // Aborts before any table is cleared if the active shop scope moved while rows were
            // being prepared.
            ShopDataScope.requireUnchanged(token)
            require(token.shopId == shopId)
            // Lazy, so the local catalog is read at most once and only if one of the two ordering
            // steps needs it.
            val catalogTables =
                lazy {
                    readLocalGoodsCatalog(database, shopId, importPreparedTables)
                }
            val orderedCatalogTables =
                MasterDataCatalogOrdering.prepare(
                    importPreparedTables,
                    incoming,
                    if (importPreparedTables.any { MasterDataCatalogOrdering.includes(it.tableName) }) {
                        catalogTables.value
                    } else {
                        emptyList()
                    },
                    token,
                    envelope.goodsStatusVersion,
                )
            val goodsStatusTables =
                MasterDataGoodsStatusOrdering.prepare(
                    orderedCatalogTables.tables,
                    incoming,
                    { catalogTables.value },
                    token,
                    envelope.goodsStatusVersion,
                )
            val currentTableStatuses =
                deskTable?.let {
                    // Local desk statuses are loaded only when a desk table arrived. Without one,
                    // every id in tableIds counts as unknown.
                    database.deskInfoDao().getAll(shopId).associate { desk: DeskInfoEntity -> desk.id to desk.useStatus }
                } ?: emptyMap()
            // Ids with no local status fall back to statuses confirmed under the envelope's leader
            // authority.
            val unknownTableIds = tableIds.filter { currentTableStatuses[it] == null }
            val trustedTableStatuses =
                if (unknownTableIds.isEmpty()) {
                    emptyMap()
                } else {
                    TableStatusSnapshotVersions.confirmedUseStatuses(
                        database = database,
                        token = token,
                        tableIds = unknownTableIds,
                        authority = TableStatusSnapshotAuthority(
                            shopId = shopId,
                            leaderSn = envelope.leaderSn,
                            leaderEpoch = envelope.leaderEpoch,
                            leaderLeaseId = envelope.leaderLeaseId,
                        ),
                    )
                }
            // Desk use status is never taken from the snapshot; the local or confirmed status is kept instead.
            val stableTables =
                goodsStatusTables.tables.map { table ->
                    if (table.tableName != "desk_info") return@map table
                    table.copy(
                        rows = table.rows.map { row ->
                            row
                                .toMutableMap()
                                .also { it.remove("useStatus") }
                                .also { localRow ->
                                    val id = MasterDataRowValues.long(row, "id")
                                    // A local status wins over a confirmed one. If neither exists,
                                    // the row is written without useStatus.
                                    val status = currentTableStatuses[id] ?: trustedTableStatuses[id]
                                    if (status != null) localRow["useStatus"] = status
                                }
                        },
                    )
                }
            // Applies only to manual requests with no new failures. In that case nothing is
            // cleared, applied or invalidated, and tablesRef ends up empty.
            val unchanged =
                envelope.manualRequestId != null &&
                    failures.size == failuresBefore &&
                    matchesLocalManualTables(
                        database,
                        shopId,
                        stableTables,
                        envelope.cacheTaskNames,
                    )
            val tables = if (unchanged) emptyList() else stableTables
            envelope.manualRequestId?.let { requestId ->
                CoreLogger.i(
                    "ManualStoreConfigurationSync",
                    "手动同步本机资料比较 unchanged=$unchanged shopId=$shopId requestId=$requestId tables=${stableTables.map(MasterDataTableSnapshot::tableName)}",
                )
            }
            // Any row failure marks the domain of every incoming table as changed, not just the
            // failing table.
            if (failures.size != failuresBefore) {
                changedDomains += incoming.map { MasterDataIsolationPolicy.domain(it.tableName) }
            }
            // Clearing runs in reverse of the apply order, so tables listed later are emptied
            // before the earlier tables they follow.
            tables.asReversed().forEach { table ->
                clearSnapshotTable(database, table)
            }
            tables.forEach { table ->
                runCatching { applyTable(database, table) }.getOrElse { throwable ->
                    if (throwable is CancellationException) throw throwable
                    throw IllegalStateException(
                        "master data table import failed table=${table.tableName}, rows=${table.rows.size}: ${throwable.message}",
                        throwable,
                    )
                }
            }
            // Built from stableTables, so an unchanged manual sync still publishes the
            // advertisement snapshot. Both ad tables must be present.
            if (ADVERTISEMENT_TABLE_NAMES.all { tableName -> stableTables.any { it.tableName == tableName } }) {
                advertisementRef.element = ImportedAdvertisementSnapshot(
                    stableTables.first { it.tableName == "ad_plan" }.rows.map(::toAdPlanEntity),
                    stableTables.first { it.tableName == "ad_material" }.rows.map(::toAdMaterialEntity),
                )
            }
            // Cache keys are invalidated only for tables actually rewritten.
            val changedTableNames = tables.mapTo(linkedSetOf(), MasterDataTableSnapshot::tableName)
            val affectedCacheKeys =
                MasterDataCacheTransferPolicy.invalidationKeys(
                    shopId = shopId,
                    taskNames = MasterDataCacheTransferPolicy.tasksAffectedByTables(changedTableNames),
                )
            if (affectedCacheKeys.isNotEmpty()) {
                database.coreKeyValueDao().deleteByKeys(affectedCacheKeys)
            }
            MasterDataGoodsStatusOrdering.committed(
                update = goodsStatusTables,
                token = token,
                expectedLeaderEpoch = envelope.goodsStatusVersion,
            )
            MasterDataCatalogOrdering.committed(
                update = orderedCatalogTables,
                tables = stableTables,
                token = token,
                expectedLeaderEpoch = envelope.goodsStatusVersion,
            )
            // Re-checked after the writes so onCommitted never runs for a shop scope that changed
            // mid-import.
            ShopDataScope.requireUnchanged(token)
            onCommitted()
            tablesRef.element = tables.mapTo(linkedSetOf(), MasterDataTableSnapshot::tableName)
    }
}
}
