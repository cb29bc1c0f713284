package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.ad.AdRowIdentity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersions
import com.selvero.xyxpos.core.data.shop.ShopDataScope

object MasterDataSyncCodec {
    private const val EVENT_TYPE = "master_data_initial_sync"
    private val ADVERTISEMENT_TABLE_NAMES = setOf("ad_plan", "ad_material")

    fun buildSnapshotTemplate(
        database: CoreRoomDatabase,
        syncMode: MasterDataSyncMode,
        distributionScope: MasterDataDistributionScope?
    ): MasterDataSnapshotTemplate {
        // The token is taken before the transaction and checked at its start and again after the
        // template is built. A shop switch during the reads then throws instead of returning rows
        // from two shops.
        val scopeToken = ShopDataScope.captureToken()
        val shopId = scopeToken.shopId
        return database.runInTransaction<MasterDataSnapshotTemplate> {
            ShopDataScope.requireUnchanged(scopeToken)
            val tables = when (syncMode) {
                MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE -> {
                    // Only TABLE_SNAPSHOT carries a distribution scope. The other modes choose
                    // their own tables.
                    require(distributionScope == null) { "全量主数据快照不能携带表作用域" }
                    buildFullTables(database, shopId)
                }
                MasterDataSyncMode.SETTLEMENT_CONFIG_ONLY -> {
                    require(distributionScope == null) { "结算配置快照不能携带表作用域" }
                    buildSettlementConfigTables(database, shopId)
                }
                MasterDataSyncMode.ADVERTISEMENT_ONLY -> {
                    require(distributionScope == null) { "广告快照不能携带表作用域" }
                    buildAdvertisementTables(database, shopId)
                }
                MasterDataSyncMode.TABLE_SNAPSHOT -> requireNotNull(distributionScope) {
                    "TABLE_SNAPSHOT 缺少明确的表作用域"
                }.let { buildSelectedTables(database, shopId, it) }
            }
            // A scope that holds materials without their plans needs ad_plan rows to decide which
            // materials a target device keeps. They are kept as context only and never sent as a
            // table.
            val advertisementPlanContext = if (
                distributionScope != null &&
                needsAdvertisementPlanContext(distributionScope)
            ) {
                MasterDataTableSnapshot(
                    tableName = "ad_plan",
                    rows = database.adPlanDao().getAll(shopId).map { it.toRowMap() }
                )
            } else {
                null
            }
            // The shop time zone is sent only with advertisement-only snapshots.
            val advertisementShopTimeZone = if (syncMode == MasterDataSyncMode.ADVERTISEMENT_ONLY) {
                database.shopInfoDao().getById(shopId)?.timeZone
            } else {
                null
            }
            val goodsStatusVersion = MasterDataGoodsStatusOrdering.capture(tables, scopeToken)
            // A desk status version is allocated only when desk_info is in the snapshot. It is
            // drawn inside the same transaction as the rows.
            val deskStatusVersion = if (tables.any { it.tableName == "desk_info" }) {
                val authority = requireNotNull(
                    OrderSyncBridge.resolveTableStatusSnapshotAuthority(scopeToken)
                )
                val deskStatusTableVersion = TableStatusSnapshotVersions.next(
                    database,
                    scopeToken,
                    authority
                )
                TableStatusSnapshotVersion(
                    authority = authority,
                    snapshotVersion = deskStatusTableVersion
                )
            } else {
                null
            }
            val deskIdsInScope = tables
                .firstOrNull { it.tableName == "desk_info" }
                ?.rows
                ?.map { requireNotNull(MasterDataRowValues.long(it, "id")) }
                .orEmpty()
            // Each desk contributes its active records plus its last changed record. That record
            // may also be active, so duplicates are dropped by id.
            val deskStatusRecords = deskIdsInScope
                .flatMap { deskId ->
                    database.deskRecordDao().getActiveRecordsByDeskId(deskId, shopId) +
                        listOfNotNull(
                            database.deskRecordDao().getLastChangedByDesk(deskId, shopId)
                        )
                }
                .distinctBy { it.id }
            MasterDataSnapshotTemplate(
                syncMode = syncMode,
                shopId = shopId,
                distributionScope = distributionScope,
                tables = tables,
                advertisementPlanContext = advertisementPlanContext,
                advertisementShopTimeZone = advertisementShopTimeZone,
                goodsStatusVersion = goodsStatusVersion,
                deskStatusVersion = deskStatusVersion,
                deskStatusRecords = deskStatusRecords
            ).also { ShopDataScope.requireUnchanged(scopeToken) }
        }
    }

    fun buildEnvelope(
        snapshotTemplate: MasterDataSnapshotTemplate,
        sourceSn: String,
        sourceDisplayName: String,
        targetSn: String,
        sentAt: String,
        leaderSn: String,
        leaderEpoch: Long,
        leaderLeaseId: String,
        targetDeviceSn: String? = null,
        masterDataVersion: Long = 0L
    ): MasterDataSyncEnvelope {
        // The shop may have changed since the template was built. A template for another shop is
        // rejected here.
        val currentShopId = ShopDataScope.requireCurrentShopId()
        require(snapshotTemplate.shopId == currentShopId) {
            "主数据复用快照店铺已失效: expected=$currentShopId, actual=${snapshotTemplate.shopId}"
        }
        val goodsStatusVersion = snapshotTemplate.goodsStatusVersion
        // A template built under one leader lease cannot be reused after the lease changes. The
        // goods version term must equal the current lease id.
        require(goodsStatusVersion == null || goodsStatusVersion.term == leaderLeaseId) {
            "MASTER_CHANGED"
        }
        val deskStatusVersion = snapshotTemplate.deskStatusVersion
        // The desk version was allocated under a specific leader. The authority must match shop,
        // leader, epoch and lease exactly, or the envelope is refused with MASTER_CHANGED.
        require(
            deskStatusVersion == null ||
                deskStatusVersion.authority == TableStatusSnapshotAuthority(
                    shopId = currentShopId,
                    masterSn = leaderSn,
                    masterEpoch = leaderEpoch,
                    leaseId = leaderLeaseId
                )
        ) {
            "MASTER_CHANGED"
        }
        return MasterDataSyncEnvelope(
            eventType = EVENT_TYPE,
            syncMode = snapshotTemplate.syncMode,
            sourceSn = sourceSn,
            sourceDisplayName = sourceDisplayName,
            targetSn = targetSn,
            sentAt = sentAt,
            shopId = currentShopId,
            masterDataVersion = masterDataVersion,
            masterSn = leaderSn,
            masterEpoch = leaderEpoch,
            leaseId = leaderLeaseId,
            advertisementTargetSn = MasterDataAdvertisementScopePolicy.targetSn(
                tables = snapshotTemplate.tables,
                targetDeviceSn = targetDeviceSn
            ),
            advertisementShopTimeZone = snapshotTemplate.advertisementShopTimeZone,
            cacheTaskNames = snapshotTemplate.distributionScope?.cacheTaskNames.orEmpty(),
            tables = snapshotTemplate.tables.filterAdvertisementsForTarget(
                targetDeviceSn = targetDeviceSn,
                advertisementPlanContext = snapshotTemplate.advertisementPlanContext
            ),
            goodsStatusVersion = snapshotTemplate.goodsStatusVersion,
            deskStatusVersion = snapshotTemplate.deskStatusVersion,
            deskStatusRecords = snapshotTemplate.deskStatusRecords
        )
    }

    // Keeps only the plans whose targetSrc matches the target device (case-insensitive);
    // materials keep rows whose plan was selected or whose planId cannot be read.
    internal fun List<MasterDataTableSnapshot>.filterAdvertisementsForTarget(
        targetDeviceSn: String?,
        advertisementPlanContext: MasterDataTableSnapshot? = null
    ): List<MasterDataTableSnapshot> {
        // With no target device, advertisement tables pass through unfiltered.
        if (targetDeviceSn == null) return this
        val target = targetDeviceSn.trim()
        // A blank target keeps the advertisement tables but clears their rows and deleted ids.
        // That target receives no advertisements at all.
        if (target.isBlank()) {
            return map { table ->
                if (table.tableName in ADVERTISEMENT_TABLE_NAMES) table.copy(rows = emptyList(), deletedRowIds = emptyList()) else table
            }
        }
        val adPlanTable = firstOrNull { it.tableName == "ad_plan" }
        // Plans come from the ad_plan table in this batch first. An empty list, or a list without
        // ad_material, is returned unchanged. A batch holding materials but no plans must carry
        // the plan context, or this throws.
        val planSource = when {
            adPlanTable != null -> adPlanTable
            isEmpty() -> return this
            none { it.tableName == "ad_material" } -> return this
            else -> requireNotNull(advertisementPlanContext) {
                "素材单表设备裁剪缺少同批计划依据 targetSn=$target"
            }
        }
        val filteredPlan = MasterDataStructurePolicy.filterRows(planSource) { row ->
            (row["targetSrc"]?.toString().orEmpty().trim().equals(
                target,
                ignoreCase = true
            ))
        }
        val selectedPlanIds = filteredPlan.rows.mapNotNull {
            AdRowIdentity.readableForSelection(it, "id")
        }.toSet()
        return map { table ->
            when (table.tableName) {
                "ad_plan" -> filteredPlan
                "ad_material" -> MasterDataStructurePolicy.filterRows(table) { row ->
                    val planId = AdRowIdentity.readableForSelection(row, "planId")
                    planId == null || planId in selectedPlanIds
                }
                else -> table
            }
        }
    }

}
