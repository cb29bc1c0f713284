package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskStatusMutationApplyResult
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopScopedDataManager
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.data.sync.runIndependentSyncSteps
import com.selvero.xyxpos.core.log.diagnosticOrNull
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.DeskInfoUtil
import java.util.concurrent.CancellationException

object MasterDataSyncCodec {

    private const val TABLE_CORE_KEY_VALUE = "core_key_value"

    private val ADVERTISEMENT_TABLE_NAMES = listOf("ad_plan", "ad_material")

    private fun buildSelectedTablesForCommit(
        database: CoreRoomDatabase,
        shopId: Long,
        tables: List<MasterDataTableSnapshot>
    ): List<MasterDataTableSnapshot> {
        // Duplicate table names collapse while keeping their first-seen order. If several
        // snapshots of one table carry selectors, toMap keeps the last one.
        val tableNames = tables.mapTo(linkedSetOf()) { it.tableName }
        val rowSelectors = tables.mapNotNull { snapshot ->
            snapshot.rowSelector?.let { snapshot.tableName to it }
        }.toMap()
        // The snapshot to commit is rebuilt from the local database using the incoming table names
        // and selectors, not taken from the incoming rows.
        return buildSelectedTables(
            database = database,
            shopId = shopId,
            scope = MasterDataDistributionScope(
                tableNames = tableNames,
                rowSelectors = rowSelectors
            )
        )
    }

    private fun selectTablesValue(
        lazy: kotlin.Lazy<List<MasterDataTableSnapshot>>
    ): List<MasterDataTableSnapshot> {
        return lazy.value
    }

    /**
     * Runs only after a commit has failed and always rethrows the original failure. When some
     * tables were already published, caches are reloaded and notices sent so readers match what
     * the database now holds. A failure during that reload is attached as suppressed and never
     * replaces the original.
     */
    private fun handleCommitFailure(
        publicationTableNames: Set<String>,
        token: ShopDataScopeToken,
        failure: Throwable,
        database: CoreRoomDatabase
    ): Nothing {
        if (publicationTableNames.isNotEmpty()) {
            try {
                ShopDataScope.requireUnchanged(token)
                // Each action re-checks the shop scope before it runs, so a shop switch part-way
                // through stops the later reloads.
                val reloadActions = listOf<Pair<String, () -> Unit>>(
                    "cache" to {
                        ShopScopedDataManager.refreshMasterDataCachesForTables(publicationTableNames, database)
                    },
                    "masterNotice" to {
                        OrderSyncBridge.notifyMasterDataImported()
                    },
                    "settlementNotice" to {
                        if (MasterDataSettlementImpactPolicy.affectsSettlementConfig(publicationTableNames)) {
                            OrderSyncBridge.notifySettlementConfigChanged()
                        }
                    }
                ).mapTo(mutableListOf()) { (action, block) ->
                    action to {
                        ShopDataScope.requireUnchanged(token)
                        block()
                    }
                }
                reloadActions.runIndependentSyncSteps { _, _ ->
                    ShopDataScope.requireUnchanged(token)
                }
            } catch (reloadFailure: Throwable) {
                failure.addSuppressed(reloadFailure)
            }
        }
        throw failure
    }

    private fun runCommitPublications(
        token: ShopDataScopeToken,
        failures: MutableList<Exception>,
        selectedTableNames: Set<String>,
        importedAdvertisement: ImportedAdvertisementSnapshot?,
        envelope: MasterDataSyncEnvelope,
        database: CoreRoomDatabase,
        shopId: Long
    ) {
        ShopDataScope.requireUnchanged(token)
        // A full, mode-specific cache refresh happens only when nothing has failed so far.
        // Otherwise only the tables that were actually selected are refreshed.
        if (failures.isEmpty()) {
            publishPhase(token, failures, envelope, "cache") {
                when (envelope.syncMode) {
                    MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE -> {
                        ShopScopedDataManager.refreshMasterDataCaches(database)
                    }
                    MasterDataSyncMode.SETTLEMENT_CONFIG_ONLY -> {
                        ShopInfoManager.refreshCacheFromDatabase(database)
                    }
                    MasterDataSyncMode.ADVERTISEMENT_ONLY -> {
                        ADManagerUtil.refreshCache(database)
                    }
                    MasterDataSyncMode.TABLE_SNAPSHOT -> {
                        ShopScopedDataManager.refreshMasterDataCachesForTables(
                            tableNames = envelope.tables.mapTo(linkedSetOf()) { table -> table.tableName },
                            database = database
                        )
                    }
                }
            }
        } else if (selectedTableNames.isNotEmpty()) {
            publishPhase(token, failures, envelope, "partial_cache") {
                ShopScopedDataManager.refreshMasterDataCachesForTables(selectedTableNames, database)
            }
        }
        // Advertisement publication needs both ad_plan and ad_material in the selection. Either
        // table alone never triggers it.
        if (ADVERTISEMENT_TABLE_NAMES.all(selectedTableNames::contains)) {
            importedAdvertisement?.let { advertisement ->
                publishPhase(token, failures, envelope, "advertisement") {
                    importAdvertisementPublication(database, advertisement, shopId)
                }
            }
        }
        if (selectedTableNames.isNotEmpty()) {
            if (MasterDataSettlementImpactPolicy.affectsSettlementConfig(selectedTableNames)) {
                publishPhase(token, failures, envelope, "settlement_notice") {
                    OrderSyncBridge.notifySettlementConfigChanged()
                }
            }
            // Settlement-only syncs send the settlement notice above but never the master-data
            // notice.
            if (envelope.syncMode != MasterDataSyncMode.SETTLEMENT_CONFIG_ONLY) {
                publishPhase(token, failures, envelope, "master_notice") {
                    OrderSyncBridge.notifyMasterDataImported()
                }
            }
        }
        // All phases run before the collected failures are checked, so one failing phase does not
        // skip the ones after it.
        SyncFailureIsolation.requireComplete(failures)
    }

    private fun publishPhase(
        token: ShopDataScopeToken,
        failures: MutableList<Exception>,
        envelope: MasterDataSyncEnvelope,
        phase: String,
        block: () -> Unit
    ) {
        try {
            // The scope is checked both before and after the block, so a shop switch during the
            // block is recorded as this phase's failure.
            ShopDataScope.requireUnchanged(token)
            block()
            ShopDataScope.requireUnchanged(token)
        } catch (ce: CancellationException) {
            throw ce
        } catch (exception: Exception) {
            failures += exception
            diagnosticOrNull("master_data_publication_$phase") {
                CoreLogger.e(
                    "MasterDataSyncCodec",
                    "master data publication failed phase=$phase envelope=${MasterDataSyncCodec.encode(envelope)}",
                    exception
                )
            }
        }
    }

    private fun importAdvertisementPublication(
        database: CoreRoomDatabase,
        snapshot: ImportedAdvertisementSnapshot,
        shopId: Long
    ) {
        ADManagerUtil.ensureImportedSnapshotPublished(
            database = database,
            plans = snapshot.plans,
            materials = snapshot.materials,
            shopId = shopId
        )
    }

    private fun applyDeskRuntime(
        database: CoreRoomDatabase,
        envelope: MasterDataSyncEnvelope,
        table: MasterDataTableSnapshot,
        token: ShopDataScopeToken,
        validateSource: () -> Unit
    ): DeskStatusMutationApplyResult? {
        // An undecodable desk-status body rejects the whole table before any desk row is read.
        envelope.unreadableDeskStatusJson?.let {
            throw IllegalArgumentException("主数据桌态正文无法解码")
        }
        val desks = table.rows.map(::toDeskInfoEntity)
        val rawStatuses = desks.mapNotNull { desk ->
            desk.useStatus?.let { desk.id to it }
        }
        // Returns null only when there are no row statuses, no records and no version. Any one of
        // them makes the version mandatory.
        if (rawStatuses.isEmpty() && envelope.deskStatusRecords.isEmpty() && envelope.deskStatusVersion == null) {
            return null
        }
        val version = requireNotNull(envelope.deskStatusVersion) { "DESK_SNAPSHOT_VERSION_MISSING" }
        // The version must belong to this shop and to the exact leader, epoch and lease carried by
        // the envelope.
        require(
            version.authority == TableStatusSnapshotAuthority(
                shopId = token.shopId,
                leaderSn = envelope.leaderSn,
                leaderEpoch = envelope.leaderEpoch,
                leaderLeaseId = envelope.leaderLeaseId
            )
        ) { "主数据桌态主机任期不匹配" }
        val desksById = desks.mapTo(linkedSetOf()) { it.id }
        // Each record must belong to the current shop, point at a desk in these rows, and have a
        // positive id; a null id counts as 0 and is rejected. Ids must be unique: records with ids
        // 5 and 5 give 1 distinct out of 2 and fail.
        require(envelope.deskStatusRecords.all { record ->
            record.deptId == token.shopId &&
                record.deskId in desksById &&
                (record.id ?: 0L) > 0L
        } && envelope.deskStatusRecords.map { it.id }.distinct().size == envelope.deskStatusRecords.size) {
            "主数据桌态开桌记录归属不匹配或重复"
        }
        val statuses = rawStatuses.associateTo(linkedMapOf()) { (id, status) ->
            id to DeskStatusEnum.fromValue(status)
        }
        return DeskInfoUtil.applyRemoteDeskStatusMutationsBlocking(
            database = database,
            mutations = envelope.deskStatusRecords.map { record ->
                DeskInfoUtil.RemoteDeskStatusMutation(
                    record = record,
                    propagatedClientRequestIds = emptyMap()
                )
            },
            desks = statuses,
            scopeToken = token,
            validateCommitted = { },
            validateSource = validateSource,
            statusVersion = version
        )
    }

    private fun validateRowSelectors(
        tables: List<MasterDataTableSnapshot>,
        syncMode: MasterDataSyncMode
    ) {
        // Row selectors are allowed only in TABLE_SNAPSHOT mode. A table with no entry in
        // SUPPORTED_ROW_SELECTORS rejects every selector.
        tables.forEach { table ->
            val selector = table.rowSelector ?: return@forEach
            require(syncMode == MasterDataSyncMode.TABLE_SNAPSHOT) {
                "$syncMode 不能携带实体选择器 table=${table.tableName}"
            }
            require(selector.column in SUPPORTED_ROW_SELECTORS[table.tableName].orEmpty()) {
                "不支持的主数据实体选择器 table=${table.tableName} column=${selector.column.name}"
            }
        }
    }

    private fun clearSnapshotTable(
        database: CoreRoomDatabase,
        table: MasterDataTableSnapshot
    ) {
        when (val tableName = table.tableName) {
            // core_key_value is never cleared here.
            TABLE_CORE_KEY_VALUE -> Unit
            else -> {
                require(supportsFullSnapshotTable(tableName)) { "Unsupported master data table: $tableName" }
                // The shop id comes from the current scope, not from the snapshot.
                val shopId = ShopDataScope.requireCurrentShopId()
                val selectorData = table.rowSelector?.also { selector ->
                    require(selector.column in SUPPORTED_ROW_SELECTORS[tableName].orEmpty()) {
                        "不支持的主数据实体清理 table=${tableName} column=${selector.column.name}"
                    }
                }
                if (selectorData != null) {
                    val placeholders = selectorData.ids.joinToString(",") { "?" }
                    val arguments = mutableListOf<Any?>().apply {
                        // The shop id is appended after the ids because its placeholder comes
                        // last. For example, ids [7, 3] on a dept_id table give "IN (?,?) AND
                        // `dept_id` = ?" with arguments [3, 7, shopId].
                        selectorData.ids.sorted().forEach(::add)
                    }
                    val shopColumn = when {
                        tableName == "employee_user" -> "shop_id"
                        tableName in TABLES_WITH_CAMEL_CASE_SHOP_ID -> "deptId"
                        tableName in TABLES_WITH_SHOP_ID -> "dept_id"
                        else -> null
                    }
                    val shopCondition = shopColumn?.let { column ->
                        arguments += shopId
                        " AND `$column` = ?"
                    }.orEmpty()
                    val selectorColumn = selectorData.column.databaseColumnName
                    database.openHelper.writableDatabase.execSQL(
                        "DELETE FROM `$tableName` WHERE `$selectorColumn` IN ($placeholders)$shopCondition",
                        arguments.toTypedArray()
                    )
                } else when (tableName) {
                    "shop_info" -> database.openHelper.writableDatabase.execSQL(
                        "DELETE FROM shop_info WHERE id = ?",
                        arrayOf(shopId)
                    )
                    "employee_user" -> database.openHelper.writableDatabase.execSQL(
                        "DELETE FROM employee_user WHERE shop_id = ?",
                        arrayOf(shopId)
                    )
                    else -> if (requiresShopScope(tableName)) {
                        val shopColumn = if (tableName in TABLES_WITH_CAMEL_CASE_SHOP_ID) {
                            "deptId"
                        } else {
                            "dept_id"
                        }
                        database.openHelper.writableDatabase.execSQL(
                            "DELETE FROM `$tableName` WHERE `$shopColumn` = ?",
                            arrayOf(shopId)
                        )
                    } else {
                        // Tables without shop scope are emptied completely.
                        database.openHelper.writableDatabase.execSQL("DELETE FROM `$tableName`")
                    }
                }
            }
        }
    }

    private fun buildFullTables(
        database: CoreRoomDatabase,
        shopId: Long
    ): List<MasterDataTableSnapshot> {
        // A full snapshot covers every FULL_TABLE_NAMES entry together with the default
        // cache-transfer task names.
        return buildSelectedTables(
            database = database,
            shopId = shopId,
            scope = MasterDataDistributionScope(
            tableNames = FULL_TABLE_NAMES.toSet(),
            taskNames = MasterDataCacheTransferPolicy.defaultTaskNames()
        )
        )
    }
}
