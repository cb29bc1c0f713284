/*
 * Moves a shop's master data between devices as a JSON envelope of table snapshots, and writes a
 * received envelope into the local Room database. On the sending side, buildSnapshotTemplate reads
 * the chosen tables, the goods and desk status versions and the open desk records in one
 * transaction; buildEnvelope then stamps them with the leader identity and trims advertisements to
 * the target device, and encode turns the result into JSON. On the receiving side, decode rebuilds
 * the envelope and keeps any unreadable desk or table JSON so it can be logged and re-encoded
 * unchanged. commitToDatabase checks the table set, the shop and the leader fence, imports
 * inventory row by row, and imports every other domain in its own transaction, collecting failures
 * instead of stopping. Those failures are thrown only when the caller runs the completion that
 * commitToDatabase returns, and the shop scope token is checked again around most steps so a shop
 * switch midway ends in an exception.
 */
package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersion
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.sync.syncArray
import com.selvero.xyxpos.core.data.sync.syncLongValue
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeskInfoUtil
import java.util.concurrent.CancellationException
import com.selvero.xyxpos.core.data.ad.AdRowIdentity
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersions
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshotWarnings
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import kotlin.jvm.internal.Ref
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskStatusMutationApplyResult
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopScopedDataManager
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.data.sync.runIndependentSyncSteps
import com.selvero.xyxpos.core.log.diagnosticOrNull
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import android.database.Cursor
import com.selvero.xyxpos.core.data.goods.GoodsInventoryDirtyOutboxPolicy
import com.selvero.xyxpos.core.data.goods.InventoryReplicaVersionStore
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.data.common.LogicalDeleteFlag
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.DeskModelEntity
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopCurrencyFormat
import com.selvero.xyxpos.core.data.shop.ShopCurrencyType
import com.selvero.xyxpos.core.data.shop.ShopInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayeeBillEntity
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity
import com.selvero.xyxpos.core.data.staff.UserState
import com.selvero.xyxpos.core.data.sync.syncObject
import java.math.BigDecimal
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.data.ad.AdRowDecoder
import com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeChargeType
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeePaymentType
import com.selvero.xyxpos.core.data.shop.ShopCashDenominationEntity
import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopNoteEntity
import com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity

object MasterDataSyncCodec {

    /**
     * Task type stamped into envelopes. commitToDatabase accepts only this same string, which
     * EVENT_TYPE also holds, so a received envelope with any other taskType is refused before any
     * table is touched.
     */
    const val TASK_TYPE_MASTER_DATA_SYNC = "master_data_initial_sync"
    private const val TAG = "MasterDataSyncCodec"
    private const val GOODS_INVENTORY_TABLE_NAME = "goods_inventory"

    /**
     * Every table this codec can carry, in the order used both to build snapshots and to import
     * them. commitToDatabase reorders incoming tables to this order, TABLE_SNAPSHOT filters it to
     * the tables actually sent, and commitSnapshotTables clears a domain's tables in the reverse
     * of this order before inserting them forwards.
     */
    private val FULL_TABLE_NAMES = listOf(
        "core_key_value", "employee_user", "desk_area", "desk_model", "desk_info", "goods_category",
        "goods_unit", "goods_label", "goods_info", "goods_package", "goods_inventory", "goods_specification",
        "goods_practice_category", "goods_practice", "goods_ingredient_category", "goods_ingredient",
        "ass_goods_specification", "ass_goods_practice", "ass_goods_ingredient", "ass_package_goods",
        "ass_goods_label", "shop_info", "shop_note", "shop_payee_bill", "shop_stall", "pay_channel",
        "shop_pay_channel", "mem_recharge_setting", "shop_scan_config", "shop_erase_config",
        "shop_additional_fee", "shop_tax_fee", "shop_service_fee", "shop_cash_denomination", "ad_plan",
        "ad_material"
    )

    /**
     * The two tables of ADVERTISEMENT_ONLY. Advertisement rows are captured for publication only
     * when both tables are present in the same import, and a blank target device empties both.
     */
    private val ADVERTISEMENT_TABLE_NAMES = listOf("ad_plan", "ad_material")

    /**
     * Expected table set for SETTLEMENT_CONFIG_ONLY, taken from the settlement impact policy so
     * the check in commitToDatabase and the settlement notice decision use one list.
     */
    private val SETTLEMENT_CONFIG_TABLE_NAMES = MasterDataSettlementImpactPolicy.settlementTableNames

    // Tables whose rows are scoped to a shop.
    private val TABLES_WITH_SHOP_ID = setOf(
        "desk_area", "desk_model", "desk_info", "goods_category", "goods_unit", "goods_label", "goods_info",
        "goods_package", "goods_inventory", "goods_specification", "goods_practice_category", "goods_practice",
        "goods_ingredient_category", "goods_ingredient", "ass_goods_specification", "ass_goods_practice",
        "ass_goods_ingredient", "ass_package_goods", "ass_goods_label", "shop_payee_bill", "shop_note",
        "shop_stall", "shop_pay_channel", "mem_recharge_setting", "shop_scan_config", "shop_erase_config",
        "shop_additional_fee", "shop_tax_fee", "shop_service_fee", "shop_cash_denomination", "ad_plan",
        "ad_material"
    )

    // Shop-scoped tables whose shop id column is camelCase.
    private val TABLES_WITH_CAMEL_CASE_SHOP_ID = setOf(
        "desk_area", "desk_model", "desk_info", "shop_payee_bill", "shop_stall", "shop_scan_config",
        "shop_erase_config", "shop_additional_fee", "shop_tax_fee", "shop_service_fee",
        "shop_cash_denomination", "ad_plan", "ad_material"
    )

    /**
     * Row selector columns each table accepts. A selector on a table missing from this map, or on
     * a column not listed for it, is rejected by validateRowSelectors and by clearSnapshotTable.
     * ass_package_goods is the one table selectable by two different columns, goods id or package
     * id.
     */
    private val SUPPORTED_ROW_SELECTORS: Map<String, Set<MasterDataRowSelectorColumn>> = mapOf(
        "employee_user" to setOf(MasterDataRowSelectorColumn.USER_ID),
        "goods_info" to setOf(MasterDataRowSelectorColumn.ID),
        "goods_package" to setOf(MasterDataRowSelectorColumn.ID),
        "ass_goods_specification" to setOf(MasterDataRowSelectorColumn.GOODS_ID),
        "ass_goods_practice" to setOf(MasterDataRowSelectorColumn.GOODS_ID),
        "ass_goods_ingredient" to setOf(MasterDataRowSelectorColumn.GOODS_ID),
        "ass_package_goods" to setOf(
            MasterDataRowSelectorColumn.GOODS_ID,
            MasterDataRowSelectorColumn.PACKAGE_ID
        ),
        "ass_goods_label" to setOf(MasterDataRowSelectorColumn.GOODS_ID)
    )

    /**
     * Membership in FULL_TABLE_NAMES decides whether decode, clearSnapshotTable and
     * buildSelectedTables accept a table name at all; the check is an exact, case-sensitive list
     * lookup.
     */
    internal fun supportsFullSnapshotTable(tableName: String): Boolean {
        return tableName in FULL_TABLE_NAMES
    }

    /**
     * True for tables whose rows carry a shop id column. clearSnapshotTable uses it to delete only
     * the current shop's rows; a table outside the set is emptied completely.
     */
    internal fun requiresShopScope(tableName: String): Boolean {
        return tableName in TABLES_WITH_SHOP_ID
    }

    /**
     * Serializes an envelope. Raw JSON that decode could not read is put back in its place, so an
     * envelope decoded and encoded again still carries what the sender originally wrote for those
     * parts.
     */
    fun encode(envelope: MasterDataSyncEnvelope): String {
        // Fast path: with no unreadable desk status, no unreadable table and no malformed row,
        // plain serialization already reproduces everything.
        if (envelope.unreadableDeskStatusJson == null && envelope.tables.all { it.malformedRows.isEmpty() && it.unreadableTableJson == null }) {
            // Nothing raw to restore: serialize the envelope as is.
            return JSON.toJSONString(envelope)
        }
        // Splice the raw desk status and table JSON back over the serialized envelope.
        val root = JSON.parseObject(JSON.toJSONString(envelope))
        // The stored desk status JSON holds both deskStatusVersion and deskStatusRecords with
        // nulls kept, so putAll overwrites both keys of the serialized envelope at once, including
        // a key the sender left null.
        envelope.unreadableDeskStatusJson?.let { root.putAll(JSON.parseObject(it)) }
        val tables = root.getJSONArray("tables")
        // The serialized tables array keeps the envelope's list order, so the same index addresses
        // the matching JSON entry in the loop below.
        envelope.tables.forEachIndexed { index, snapshot ->
            when {
                // A table whose body could not be parsed is replaced whole by its original JSON
                // object, name and rows as received.
                snapshot.unreadableTableJson != null ->
                    tables[index] = JSON.parseObject(snapshot.unreadableTableJson)
                // A parsed table that had non-object rows gets its rows array replaced by
                // MasterDataStructurePolicy.rawRows of the snapshot, the same raw form the
                // inventory import logs on a structure failure.
                snapshot.malformedRows.isNotEmpty() ->
                    tables.getJSONObject(index)["rows"] = MasterDataStructurePolicy.rawRows(snapshot)
            }
        }
        return root.toJSONString()
    }

    /**
     * Parses envelope JSON strictly for identity fields and leniently for status parts. A missing
     * or unknown syncMode, a missing tables array, a shopId of zero or below, a bad cache task
     * name or an unsupported table name fails the whole decode with IllegalArgumentException. A
     * table whose body cannot be parsed, a bad desk status part or a bad goods version is logged
     * and kept in a degraded form instead.
     */
    fun decode(content: String): MasterDataSyncEnvelope {
        val root = JSON.parseObject(content)
        val syncModeName = root.getString("syncMode")
            ?: throw IllegalArgumentException("Missing master data sync mode")
        // The mode must equal an enum constant name exactly; a name with different case or spacing
        // is rejected as unsupported.
        val syncMode = MasterDataSyncMode.entries.firstOrNull { it.name == syncModeName }
            ?: throw IllegalArgumentException("Unsupported master data sync mode: $syncModeName")
        val tablesJson = root.get("tables") as? JSONArray
            ?: throw IllegalArgumentException("Missing master data tables")
        // Set by either desk block below; only whether it ends up non-null matters, and then the
        // raw desk JSON of both keys is kept in unreadableDeskStatusJson.
        var deskStatusDecodeFailure: Exception? = null
        // A record the desk util cannot parse turns into an exception through requireNotNull, so
        // one bad record drops the whole list to empty rather than importing part of it.
        val deskStatusRecords = runCatching {
            root.syncArray("deskStatusRecords").orEmpty().map { item ->
                requireNotNull(DeskInfoUtil.parseDeskRecordPayload(item))
            }
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            // Cancellation and non-Exception throwables such as Errors still propagate; only
            // ordinary exceptions are absorbed and remembered here.
            deskStatusDecodeFailure = throwable as? Exception
                ?: throw throwable
            CoreLogger.e(
                TAG,
                "master data desk records decode failed raw=${root.get("deskStatusRecords")}",
                throwable
            )
            emptyList()
        }
        // Once deskStatusVersion is present its authority object is required: a missing authority
        // makes the getters fail inside runCatching, and that is handled exactly like a bad record
        // list.
        val deskStatusVersion = runCatching {
            root.getJSONObject("deskStatusVersion")?.let { versionJson ->
                TableStatusSnapshotVersion(
                    authority = TableStatusSnapshotAuthority(
                        shopId = versionJson.getJSONObject("authority")
                            .getLongValue("shopId"),
                        leaderSn = versionJson.getJSONObject("authority")
                            .getString("leaderSn"),
                        epoch = versionJson.getJSONObject("authority")
                            .getLongValue("epoch"),
                        leaseId = versionJson.getJSONObject("authority")
                            .getString("leaseId")
                    ),
                    sequence = versionJson.getLongValue("sequence")
                )
            }
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            deskStatusDecodeFailure = throwable as? Exception ?: throw throwable
            CoreLogger.e(
                TAG,
                "master data desk version decode failed raw=${root.get("deskStatusVersion")}",
                throwable
            )
            // An unreadable version decodes as null, the same as an absent one; the difference
            // survives only through deskStatusDecodeFailure and the raw text kept below.
            null
        }
        val envelopeShopId = root.syncLongValue("shopId")
        // 用途：入口立即拒绝失效数据；参数：shopId 可能为负、零或 Long.MIN_VALUE；返回：无，失败抛 IllegalArgumentException。
        if (envelopeShopId <= 0L) {
            throw IllegalArgumentException("Master data envelope missing valid shopId")
        }
        val goodsStatusVersion = runCatching {
            // 用途：解析商品状态版本；参数：保留 term/sequence 原始值；返回：可空版本；
            // 失败：JSON 形态异常时记录日志并返回 null。
            root.getJSONObject("goodsStatusVersion")?.let { versionJson ->
                GoodsStatusSnapshotVersion(
                    term = versionJson.getString("term").orEmpty(),
                    sequence = versionJson.getLongValue("sequence")
                )
            }
        }.onFailure { throwable ->
            if (throwable !is Exception) throw throwable
            // Errors are rethrown, but every Exception is logged and the version becomes null, so
            // a malformed goods status version never fails the decode by itself.
            CoreLogger.e(
                TAG,
                "master data goods version decode failed raw=${root.get("goodsStatusVersion")}",
                throwable
            )
        }.getOrNull()
        // Optional strings default to empty text rather than null, except the advertisement
        // fields, which are trimmed and become null when blank, and manualRequestId, which stays
        // null when absent. Any cacheTaskNames entry that is not a non-blank string fails the
        // whole decode; duplicate names collapse in the set.
        return MasterDataSyncEnvelope(
            taskType = root.getString("taskType").orEmpty(),
            syncMode = syncMode,
            sourceSn = root.getString("sourceSn").orEmpty(),
            sourceDisplayName = root.getString("sourceDisplayName").orEmpty(),
            targetSn = root.getString("targetSn").orEmpty(),
            sentAt = root.getString("sentAt").orEmpty(),
            shopId = envelopeShopId,
            masterDataVersion = root.syncLongValue("masterDataVersion"),
            goodsStatusVersion = goodsStatusVersion,
            deskStatusVersion = deskStatusVersion,
            deskStatusRecords = deskStatusRecords,
            leaderSn = root.getString("leaderSn").orEmpty(),
            leaderEpoch = root.syncLongValue("leaderEpoch"),
            leaderLeaseId = root.getString("leaderLeaseId").orEmpty(),
            advertisementTargetSn = root.getString("advertisementTargetSn")
                ?.trim()?.takeIf { it.isNotBlank() },
            advertisementShopTimeZone = root.getString("advertisementShopTimeZone")
                ?.trim()?.takeIf { it.isNotBlank() },
            cacheTaskNames = root.syncArray("cacheTaskNames")
                ?.map { value ->
                    (value as? String)?.takeIf { it.isNotBlank() }
                        ?: throw IllegalArgumentException("Invalid master cache task value=$value")
                }
                ?.toSet()
                .orEmpty(),
            tables = tablesJson.mapIndexed { index, tableJson ->
            val tableObject = tableJson as? JSONObject
                ?: throw IllegalArgumentException("Invalid master data table at index=$index")
            // The table name is checked before parsing, so an unsupported or missing name fails
            // the whole decode instead of becoming one unreadable snapshot.
            val tableName = tableObject.getString("tableName").orEmpty()
            if (!supportsFullSnapshotTable(tableName)) {
                throw IllegalArgumentException("不支持的主数据表 index=$index table=$tableName")
            }
            // Parse failures of a single table are isolated: the table keeps its name and its
            // original JSON text, so encode can write it back unchanged and the other tables still
            // decode.
            runCatching {
                parseTableSnapshot(tableObject)
            }.getOrElse { throwable ->
                if (throwable !is Exception || throwable is CancellationException) throw throwable
                val rawJson = tableObject.toJSONString()
                CoreLogger.e(TAG, "主数据表解码失败 table=$tableName raw=$rawJson", throwable)
                MasterDataTableSnapshot(tableName = tableName, unreadableTableJson = rawJson)
            }
            },
            unreadableDeskStatusJson = deskStatusDecodeFailure?.let {
                // Both raw desk parts are kept together, nulls included through WriteMapNullValue,
                // so encode's putAll restores exactly the keys the sender wrote.
                JSON.toJSONString(
                    mapOf(
                        "deskStatusVersion" to root.get("deskStatusVersion"),
                        "deskStatusRecords" to root.get("deskStatusRecords")
                    ),
                    SerializerFeature.WriteMapNullValue
                )
            },
            manualRequestId = root.getString("manualRequestId")
        )
    }

    /**
     * Reads a snapshot of the current shop and wraps it into an envelope in one call, refusing to
     * send if the shop changed while the snapshot was being read.
     */
    fun buildEnvelope(
        database: CoreRoomDatabase,
        syncMode: MasterDataSyncMode,
        sourceSn: String,
        sourceDisplayName: String,
        targetSn: String,
        sentAt: String,
        leaderSn: String,
        leaderEpoch: Long,
        leaderLeaseId: String,
        targetDeviceSn: String? = null,
        masterDataVersion: Long = 0L,
        distributionScope: MasterDataDistributionScope? = null
    ): MasterDataSyncEnvelope {
        // Read before the snapshot transaction captures its own token, so the comparison below
        // catches a shop switch that happened between the two reads.
        val expectedShopId = ShopDataScope.requireCurrentShopId()
        val template = MasterDataSyncCodec.buildSnapshotTemplate(
            database, syncMode, distributionScope
        )
        // 用途：确认快照构建期间当前店铺未变化；参数：expectedShopId 是调用点 scope，template.shopId 是实际读取 scope；
        // 返回：无，失败抛 IllegalArgumentException。
        if (template.shopId != expectedShopId) {
            throw IllegalArgumentException("主数据快照构建期间店铺已变化")
        }
        return buildEnvelope(
            template,
            sourceSn,
            sourceDisplayName,
            targetSn,
            sentAt,
            leaderSn,
            leaderEpoch,
            leaderLeaseId,
            targetDeviceSn,
            masterDataVersion
        )
    }

    private const val EVENT_TYPE = "master_data_initial_sync"

    /**
     * Reads everything an envelope needs inside one database transaction, so the tables, desk
     * records and both status versions describe the same moment. The shop token is checked when
     * the transaction starts and again on the finished template; a change in between throws and
     * aborts the transaction.
     */
    internal fun buildSnapshotTemplate(
        database: CoreRoomDatabase,
        syncMode: MasterDataSyncMode,
        distributionScope: MasterDataDistributionScope?
    ): MasterDataSnapshotTemplate {
        val scopeToken = ShopDataScope.captureToken()
        val shopId = scopeToken.shopId
        return database.runInTransaction<MasterDataSnapshotTemplate> {
            ShopDataScope.requireUnchanged(scopeToken)
            // Only TABLE_SNAPSHOT accepts a distribution scope and it requires one; the three
            // fixed modes reject any scope so their table set stays fixed.
            val tables = when (syncMode) {
                MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE -> {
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
            // When the scope sends materials without plans, the shop's plans are read as well, so
            // buildEnvelope can still decide which materials belong to the target device without
            // sending the plans themselves.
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
            // The shop time zone rides along only in advertisement-only snapshots; a missing shop
            // row leaves it null.
            val advertisementShopTimeZone = if (syncMode == MasterDataSyncMode.ADVERTISEMENT_ONLY) {
                database.shopInfoDao().getById(shopId)?.timeZone
            } else {
                null
            }
            // The goods status version is captured from the tables just read, inside the same
            // transaction, so it matches exactly these rows.
            val goodsStatusVersion = MasterDataGoodsStatusOrdering.capture(tables, scopeToken)
            // A desk status version exists only when desk_info is sent. It needs a resolvable
            // table status authority, otherwise requireNotNull aborts the whole snapshot, and
            // TableStatusSnapshotVersions.next supplies its sequence within this transaction.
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
                    sequence = deskStatusTableVersion
                )
            } else {
                null
            }
            // Every desk_info row must carry a readable id; a row without one throws and fails the
            // snapshot. Without desk_info the list is empty and no desk records are read.
            val deskIdsInScope = tables
                .firstOrNull { it.tableName == "desk_info" }
                ?.rows
                ?.map { requireNotNull(MasterDataRowValues.long(it, "id")) }
                .orEmpty()
            // For each desk the active records plus its last changed record are sent; distinctBy
            // id drops the last changed record when it is one of the active ones, keeping the
            // first occurrence.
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

    /**
     * Turns a template into an envelope, and can be called several times with one template for
     * different targets. It refuses templates of another shop, and with MASTER_CHANGED it refuses
     * templates whose goods or desk status version was taken under another lease or authority than
     * the leader identity given now.
     */
    internal fun buildEnvelope(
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
        val currentShopId = ShopDataScope.requireCurrentShopId()
        require(snapshotTemplate.shopId == currentShopId) {
            "主数据复用快照店铺已失效: expected=$currentShopId, actual=${snapshotTemplate.shopId}"
        }
        val goodsStatusVersion = snapshotTemplate.goodsStatusVersion
        // The goods version term must equal the current lease id; a template without a goods
        // version skips the check.
        require(goodsStatusVersion == null || goodsStatusVersion.term == leaderLeaseId) {
            "MASTER_CHANGED"
        }
        val deskStatusVersion = snapshotTemplate.deskStatusVersion
        // The desk version authority is compared as a whole object, so shop id, leader serial,
        // epoch and lease id must all match; a template without desk_info has no version and
        // passes.
        require(
            deskStatusVersion == null ||
                deskStatusVersion.authority == TableStatusSnapshotAuthority(
                    shopId = currentShopId,
                    leaderSn = leaderSn,
                    epoch = leaderEpoch,
                    leaseId = leaderLeaseId
                )
        ) {
            "MASTER_CHANGED"
        }
        // Advertisement trimming happens here rather than in the template, so one template can
        // serve several devices. cacheTaskNames come from the scope and are therefore empty for
        // the three fixed modes.
        return MasterDataSyncEnvelope(
            taskType = EVENT_TYPE,
            syncMode = snapshotTemplate.syncMode,
            sourceSn = sourceSn,
            sourceDisplayName = sourceDisplayName,
            targetSn = targetSn,
            sentAt = sentAt,
            shopId = currentShopId,
            masterDataVersion = masterDataVersion,
            leaderSn = leaderSn,
            leaderEpoch = leaderEpoch,
            leaderLeaseId = leaderLeaseId,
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
        // A null target means no trimming at all; a blank target empties both advertisement tables
        // but keeps them in the list, so the receiver still clears its advertisement rows.
        if (targetDeviceSn == null) return this
        val target = targetDeviceSn.trim()
        if (target.isBlank()) {
            return map { table ->
                if (table.tableName in ADVERTISEMENT_TABLE_NAMES) table.copy(rows = emptyList()) else table
            }
        }
        // Plans decide which materials stay. They come from the batch's own ad_plan table or, when
        // the batch carries materials only, from advertisementPlanContext, which must then be
        // given. An empty list, or one without ad_material and without ad_plan, is returned
        // unchanged.
        val adPlanTable = firstOrNull { it.tableName == "ad_plan" }
        val planSource = when {
            adPlanTable != null -> adPlanTable
            isEmpty() -> return this
            none { it.tableName == "ad_material" } -> return this
            else -> requireNotNull(advertisementPlanContext) {
                "素材单表设备裁剪缺少同批计划依据 targetSn=$target"
            }
        }
        // Matching trims targetSrc and ignores case: a target of POS1 keeps a plan whose targetSrc
        // is " pos1 " and drops a plan with no targetSrc, since an empty value never equals a
        // non-blank target.
        val filteredPlan = MasterDataStructurePolicy.filterRows(planSource) { row ->
            (row["targetSrc"]?.toString().orEmpty().trim().equals(
                target,
                ignoreCase = true
            ))
        }
        // Plans without a readable id select nothing, so their materials survive only if their own
        // planId is unreadable.
        val selectedPlanIds = filteredPlan.rows.mapNotNull {
            AdRowIdentity.readableForSelection(it, "id")
        }.toSet()
        // Only ad_plan and ad_material entries are replaced; a plan table taken from
        // advertisementPlanContext is used for selection but never added to the result.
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

    /**
     * Writes each domain in its own transaction right away, but returns a completion that refreshes
     * Room invalidation and surfaces failures. One failing domain
     * does not stop the others; its error is only thrown when the completion runs.
     */
    fun commitToDatabase(
        database: CoreRoomDatabase,
        envelope: MasterDataSyncEnvelope,
        transactionFenceAuthority: GoodsInventoryWriteAuthority,
        validateSource: () -> Unit,
        expectedShopToken: ShopDataScopeToken,
    ): () -> Unit {
        // Source, shop token, task type, table set, shop id and fence are all checked before the
        // try block, so these failures throw straight to the caller instead of going into the
        // returned completion.
        validateSource()
        ShopDataScope.requireUnchanged(expectedShopToken)
        require(envelope.taskType == "master_data_initial_sync") {
            "Unsupported master data sync task type: ${envelope.taskType}"
        }
        val actualNames = envelope.tables.map { it.tableName }
        val actualSet = actualNames.toSet()
        // Duplicate table names are refused outright, so the set comparison and associateBy below
        // see each name once.
        require(actualSet.size == actualNames.size) {
            "主数据快照包含重复表名: $actualNames"
        }
        val expectedNames = when (envelope.syncMode) {
            MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE -> FULL_TABLE_NAMES
            MasterDataSyncMode.SETTLEMENT_CONFIG_ONLY -> SETTLEMENT_CONFIG_TABLE_NAMES
            MasterDataSyncMode.ADVERTISEMENT_ONLY -> ADVERTISEMENT_TABLE_NAMES
            // TABLE_SNAPSHOT accepts any non-empty subset of FULL_TABLE_NAMES, ordered as in that
            // list; sending cache task names additionally requires core_key_value in the batch.
            MasterDataSyncMode.TABLE_SNAPSHOT -> {
                require(envelope.tables.isNotEmpty()) { "TABLE_SNAPSHOT 至少需要一张表" }
                require(envelope.cacheTaskNames.isEmpty() || actualSet.contains("core_key_value")) {
                    "TABLE_SNAPSHOT 缓存任务缺少 core_key_value 表"
                }
                FULL_TABLE_NAMES.filter(actualSet::contains)
            }
        }
        // Fixed modes must carry exactly their own table set, no more and no fewer; for
        // TABLE_SNAPSHOT the comparison only rejects names outside FULL_TABLE_NAMES.
        require(actualSet == expectedNames.toSet()) {
            "Invalid master data table set: expected=$expectedNames, actual=$actualNames"
        }
        val shopId = expectedShopToken.shopId
        require(expectedShopToken.shopId == envelope.shopId) {
            "Master data shop mismatch: expected=${expectedShopToken.shopId}, " +
                "actual=${envelope.shopId}"
        }
        // The fence must be a serving master of this shop whose leader serial equals both the
        // envelope's sourceSn and its leaderSn, whose revision equals leaderEpoch and whose proof
        // digest equals leaderLeaseId; any other authority type fails the cast and the check.
        val serving = transactionFenceAuthority as? GoodsInventoryWriteAuthority.ServingMaster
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
        // A batch in another order is accepted but reordered to the receiver's expected order with
        // a warning. Example: a sender listing shop_info before desk_area is still imported
        // desk_area first, as in FULL_TABLE_NAMES.
        val orderedSnapshots = if (actualNames == expectedNames) {
            envelope.tables
        } else {
            CoreLogger.w(
                "MasterDataSyncCodec",
                "主数据表顺序不同，按接收端顺序导入 shopId=${expectedShopToken.shopId} " +
                    "mode=${envelope.syncMode} actual=$actualNames expected=$expectedNames"
            )
            val byName = envelope.tables.associateBy { it.tableName }
            expectedNames.map(byName::getValue)
        }
        // Dirty inventory keys are exported only when inventory is part of the batch; the set is
        // read once here and protects those targets for every inventory row below.
        val goodsInventoryDirtyKeys = if (
            envelope.tables.any { it.tableName == "goods_inventory" }
        ) {
            GoodsInventoryManager.exportDirtyKeysForHandoff().toSet()
        } else {
            emptySet()
        }
        // Shared across all domains. failedDomains feeds cache task blocking in later domains,
        // changedTables drives the Room refresh in the completion, and the two inventory lists
        // tell the catalog import which inventory rows failed and which were imported.
        val failures = mutableListOf<Exception>()
        val failedDomains = linkedSetOf<String>()
        val changedTables = linkedSetOf<String>()
        val failedInventoryRows = mutableListOf<Map<String, Any?>>()
        val importedInventoryIdentities = linkedSetOf<String>()
        try {
            // Inventory runs before every other domain so the catalog import later in this method
            // already knows which inventory targets succeeded and which failed.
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
                // A table that could not be decoded has no rows to offer and is skipped after the
                // structure check.
                if (snapshot.unreadableTableJson != null) continue
                // A bad selector fails every row of the table at once: all its rows go to
                // failedInventoryRows and none of them is imported.
                val selectorsValid = try {
                    validateRowSelectors(listOf(snapshot), envelope.syncMode)
                    true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures += e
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
                // Each row is written in its own transaction, so one bad row does not undo the
                // others; failures reach the last callback together with the rows they cover.
                MasterDataInventoryImportPolicy.applyIndependentRows(
                    snapshot.rows,
                    { row -> MasterDataInventoryRowDecoder.identity(row, shopId) },
                    { row ->
                        val (entity, warnings) = MasterDataInventoryRowDecoder.decode(row, shopId)
                        // Source and shop are rechecked inside every row transaction, since the
                        // rows may run well after the checks at the top of the method.
                        database.runInTransaction {
                            validateSource()
                            ShopDataScope.requireUnchanged(expectedShopToken)
                            // Targets with handed-over dirty markers keep their local row.
                            val changed = applyInventoryRowInTransaction(
                                database = database,
                                token = expectedShopToken,
                                entity = entity,
                                warnings = warnings,
                                protectedKeys = goodsInventoryDirtyKeys,
                                shopId = shopId,
                                authority = transactionFenceAuthority,
                                commitSnapshot = {},
                            )
                            if (changed) changedTables += "goods_inventory"
                            // The identity is recorded whenever the row transaction body
                            // completes, including when the merge decided not to write; later it
                            // is split on ':' so an identity such as X:42 becomes the pair (X,
                            // 42).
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
            // Other tables are grouped by isolation domain and the smallest groups run first;
            // sortedBy is stable, so groups of equal size keep their order. A domain containing
            // core_key_value therefore sees only the failures of domains that ran before it.
            val domains = orderedSnapshots
                .filterNot { it.tableName == "goods_inventory" }
                .groupBy { MasterDataIsolationPolicy.domain(it.tableName) }
                .values
                .sortedBy { it.size }
            for (domainSnapshots in domains) {
                try {
                    // Structure, selectors, shop scope and advertisement target are all checked
                    // before the domain's transaction starts; any failure skips the domain and
                    // marks all of its domains failed.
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
                    // Only the domain that carries core_key_value blocks cache tasks, and only the
                    // tasks that depend on domains already marked failed.
                    val domainCacheTasks = if (domainSnapshots.any { it.tableName == "core_key_value" }) {
                        MasterDataCacheTransferPolicy.tasksDependingOnDomains(failedDomains)
                    } else {
                        emptySet()
                    }
                    val desks = domainSnapshots.firstOrNull { it.tableName == "desk_info" }
                    // Desk ids must be positive and unique; they feed the use status lookup in
                    // commitSnapshotTables, and a zero, missing or repeated id fails the whole
                    // domain before its transaction.
                    val incomingDeskIds = (desks?.rows ?: emptyList()).map {
                        val id = MasterDataRowValues.long(it, "id")?.takeIf { value -> value > 0L }
                        requireNotNull(id) {
                            "主数据桌台资料缺少有效桌台 ID raw=${JSON.toJSONString(it)}"
                        }
                    }
                    require(incomingDeskIds.distinct().size == incomingDeskIds.size) {
                        "主数据桌台资料含重复 ID: $incomingDeskIds"
                    }
                    // These refs carry results out of the transaction lambda: the names of the
                    // tables actually rewritten and the advertisement rows to publish afterwards.
                    val tablesRef = Ref.ObjectRef<Set<String>>().also { it.element = emptySet() }
                    val advertisementRef = Ref.ObjectRef<ImportedAdvertisementSnapshot?>()
                    // Filled by commitSnapshotTables with row failures and the domains they hit;
                    // merged into the shared lists only after the transaction returns.
                    val domainFailures = mutableListOf<Throwable>()
                    val domainRowFailures = linkedSetOf<String>()
                    database.runInTransaction {
                        validateSource()
                        ShopDataScope.requireUnchanged(expectedShopToken)
                        // Cache rows of tasks whose domains failed earlier are kept out, so the
                        // local caches of those tasks stay.
                        commitSnapshotTables(
                            shopId = shopId,
                            database = database,
                            incoming = domainSnapshots,
                            changedDomains = domainRowFailures,
                            token = expectedShopToken,
                            envelope = envelope,
                            importedKeys = importedInventoryIdentities.mapTo(linkedSetOf()) { identity ->
                                identity.substringBefore(':') to identity.split(':')[1].toLong()
                            },
                            failedInventoryRows = failedInventoryRows,
                            failures = domainFailures,
                            protectedKeys = domainCacheTasks.toMutableSet(),
                            deskTable = desks,
                            tableIds = incomingDeskIds,
                            advertisementRef = advertisementRef,
                            tablesRef = tablesRef,
                            onCommitted = validateSource,
                        )
                        // Checked once more before the transaction commits, so a shop switch
                        // during the import throws and rolls the domain back.
                        ShopDataScope.requireUnchanged(expectedShopToken)
                    }
                    val domainChangedTables = tablesRef.element
                    // Advertisements are published after commit and only when commitSnapshotTables
                    // captured both ad tables; a publication failure is added to failures rather
                    // than thrown.
                    advertisementRef.element?.let { advertisement ->
                        publishPhase(expectedShopToken, failures, envelope, "advertisement") {
                            importAdvertisementPublication(database, advertisement, shopId)
                        }
                    }
                    // Rows that failed inside the domain leave its tables partly applied.
                    failures += domainFailures.map { it as? Exception ?: IllegalStateException(it) }
                    failedDomains += domainRowFailures
                    // Automatic syncs count every table of the domain as changed; a manual request
                    // counts only tables actually rewritten, which is none when the local data
                    // already matched.
                    if (envelope.manualRequestId == null) {
                        changedTables += domainSnapshots.map { it.tableName }
                    } else {
                        changedTables += domainChangedTables
                    }
                    // Desk runtime status is applied after the table commit as a separate step;
                    // its failures are recorded without undoing the desk table import.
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
                    // Reaching this catch means validation or the domain transaction threw, so the
                    // domain's tables keep their previous rows; every domain of the group is
                    // marked failed for later cache blocking.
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
                // Any throwable escaping the loops, including cancellation, lands in this
                // completion; tables already committed still get their Room refresh before the
                // shop check and the rethrow.
                if (changedTables.isNotEmpty()) {
                    database.invalidationTracker.refreshVersionsAsync()
                }
                ShopDataScope.requireUnchanged(expectedShopToken)
                throw failure
            }
        }

        // Normal completion: shop check first, then the Room refresh for changed tables, then one
        // IllegalStateException carrying every isolated failure as suppressed; with no failures it
        // returns quietly.
        return {
            ShopDataScope.requireUnchanged(expectedShopToken)
            if (changedTables.isNotEmpty()) {
                database.invalidationTracker.refreshVersionsAsync()
            }
            if (failures.isNotEmpty()) {
                val error = IllegalStateException(
                    "Master data sync completed with isolated domain failures"
                )
                failures.forEach { error.addSuppressed(it) }
                throw error
            }
        }
    }

    /**
     * Builds a per-row inventory writer. Unlike the row loop in commitToDatabase, it logs rows
     * whose warning settings are incomplete and records the table and target as changed even when
     * the merge wrote nothing.
     */
    private fun commitInventoryRow(
        shopId: Long,
        database: CoreRoomDatabase,
        changedTables: MutableSet<String>,
        changedTargets: MutableSet<Pair<String, Long>>,
        token: ShopDataScopeToken,
        protectedKeys: Set<String>,
        authority: GoodsInventoryWriteAuthority,
        commitSnapshot: () -> Unit,
    ): (Map<String, Any?>) -> Unit = { row ->
        val (entity, warnings) = MasterDataInventoryRowDecoder.decode(row, shopId)
        if (warnings.isIncomplete) {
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
     * Runs one inventory merge while pending local rows are protected, then calls commitSnapshot
     * inside the same protection; returns whether a merged row was written.
     */
    private fun applyInventoryRowInTransaction(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    entity: GoodsInventoryEntity,
    warnings: GoodsInventorySnapshotWarnings,
    protectedKeys: Set<String>,
    shopId: Long,
    authority: GoodsInventoryWriteAuthority,
    commitSnapshot: () -> Unit,
): Boolean {
    // A var is needed because the result is produced inside the protection lambda.
    var written = false
    ConfirmedLocalMutation.withPendingRowsProtected(database, token) {
        written = applyInventoryItem(database, entity, warnings, protectedKeys, shopId, authority)
        commitSnapshot()
    }
    return written
}

    /**
     * Does the whole write of one domain inside the caller's transaction. It prepares incoming
     * rows by domain, orders catalog and goods status updates, keeps local desk use status, skips
     * writing when a manual sync finds local data identical, then clears and reinserts the tables,
     * deletes affected cache keys and reports the committed orderings.
     */
    private fun commitSnapshotTables(
    shopId: Long,
    database: CoreRoomDatabase,
    incoming: List<MasterDataTableSnapshot>,
    changedDomains: MutableSet<String>,
    token: ShopDataScopeToken,
    envelope: MasterDataSyncEnvelope,
    importedKeys: MutableSet<Pair<String, Long>>,
    failedInventoryRows: List<Map<String, Any?>>,
    failures: MutableList<Throwable>,
    protectedKeys: MutableSet<String>,
    deskTable: MasterDataTableSnapshot?,
    tableIds: List<Long>,
    advertisementRef: Ref.ObjectRef<ImportedAdvertisementSnapshot?>,
    tablesRef: Ref.ObjectRef<Set<String>>,
    onCommitted: () -> Unit,
) {
    ConfirmedLocalMutation.withPendingRowsProtected(database, token) {
            // Failures added after this point belong to this domain; the difference from this
            // count drives both the unchanged check and the domain marking below.
            val failuresBefore = failures.size
            // Exactly one preparation path runs, chosen by the first match: goods domain,
            // advertisement tables, configuration tables, otherwise cache rows. Row failures from
            // the preparers are recorded and logged instead of thrown, so the remaining rows still
            // go forward.
            val importPreparedTables =
                when {
                    incoming.any { MasterDataIsolationPolicy.domain(it.tableName) == "goods" } ->
                MasterDataCatalogImportPolicy.prepare(
                    incoming,
                    readLocal = { readLocalGoodsCatalog(database, shopId) },
                    shopId = shopId,
                    failedInventoryRows = failedInventoryRows,
                    confirmedInventoryTargets = importedKeys,
                ) { label, row, throwable ->
                    failures += throwable
                    CoreLogger.e(
                        "MasterDataSyncCodec",
                        "master data catalog import failed shopId=$shopId table=$label raw=${JSON.toJSONString(row)}",
                        throwable,
                    )
                }
            incoming.any { it.tableName in ADVERTISEMENT_TABLE_NAMES } ->
                // Plans and materials are cut down to the target device; the local plans give the
                // plan context when the batch carries materials only.
                incoming.filterAdvertisementsForTarget(
                    envelope.advertisementTargetSn,
                    MasterDataTableSnapshot("ad_plan", database.adPlanDao().getAll(shopId).map { it.toRowMap() }),
                )
            // readLocal rebuilds local copies of the same table names with the same selectors for
            // the configuration policy, and validate decodes each row to find rows that would fail
            // on insert.
            incoming.any { it.tableName in MasterDataConfigurationImportPolicy.tables } ->
                MasterDataConfigurationImportPolicy.prepare(
                    incoming = incoming,
                    readLocal = { buildSelectedTablesForCommit(database, shopId, incoming) },
                    validate = { table, row -> validateConfigurationRow(table, row) },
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
                    // core_key_value keeps only rows of the task names allowed for this sync mode
                    // that are not blocked by domains failed earlier.
                    table.copy(
                        rows = MasterDataCacheTransferPolicy.incomingRows(
                            table = table,
                            shopId = shopId,
                            taskNames = MasterDataCacheTransferPolicy.incomingTaskNames(
                                envelope.syncMode,
                                envelope.cacheTaskNames,
                            ),
                            blockedTaskNames = protectedKeys,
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
            // Shop rechecked after preparation, which may have read the database.
            ShopDataScope.requireUnchanged(token)
            require(token.shopId == shopId)
            // Lazy, so local catalog rows are read at most once, and only if one of the ordering
            // steps asks for them.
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
            // Current local use status by desk id, read only when desk_info is part of this
            // domain.
            val currentTableStatuses =
                deskTable?.let {
                    database.deskInfoDao().getAll(shopId).associate { desk: DeskInfoEntity -> desk.id to desk.useStatus }
                } ?: emptyMap()
            // Ids unknown locally are looked up in confirmed status records under the envelope's
            // leader authority; when every id is known locally no lookup runs.
            val unknownTableIds = tableIds.filter { currentTableStatuses[it] == null }
            val trustedTableStatuses =
                if (unknownTableIds.isEmpty()) {
                    emptyMap()
                } else {
                    TableStatusSnapshotVersions.confirmedUseStatuses(
                        database = database,
                        token = token,
                        deskIds = unknownTableIds,
                        authority = TableStatusSnapshotAuthority(
                            shopId = shopId,
                            leaderSn = envelope.leaderSn,
                            epoch = envelope.leaderEpoch,
                            leaseId = envelope.leaderLeaseId,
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
                                    // Local status wins over confirmed status; with neither, the
                                    // row carries no useStatus at all. Example: desk 3 with local
                                    // status S keeps S even when the sender sent another value.
                                    val status = currentTableStatuses[id] ?: trustedTableStatuses[id]
                                    if (status != null) localRow["useStatus"] = status
                                }
                        },
                    )
                }
            // Only manual requests may skip the write, and only with no new row failures and every
            // prepared table matching its local copy row for row.
            val unchanged =
                envelope.manualRequestId != null &&
                    failures.size == failuresBefore &&
                    matchesLocalManualTables(
                        database,
                        shopId,
                        stableTables,
                        envelope.cacheTaskNames,
                    )
            // Unchanged means nothing is cleared or written, so tablesRef ends up empty and no
            // cache keys are deleted.
            val tables = if (unchanged) emptyList() else stableTables
            envelope.manualRequestId?.let { requestId ->
                CoreLogger.i(
                    "ManualStoreConfigurationSync",
                    "手动同步本机资料比较 unchanged=$unchanged shopId=$shopId requestId=$requestId tables=${stableTables.map(MasterDataTableSnapshot::tableName)}",
                )
            }
            // Any row failure during preparation marks every domain of this batch failed, even
            // though the prepared rows are still written below.
            if (failures.size != failuresBefore) {
                changedDomains += incoming.map { MasterDataIsolationPolicy.domain(it.tableName) }
            }
            // Clearing runs in the reverse of the insert order below; core_key_value rows are
            // never cleared, only upserted.
            tables.asReversed().forEach { table ->
                clearSnapshotTable(database, table)
            }
            // An insert failure is rethrown with the table name and row count, which rolls back
            // the caller's transaction for the whole domain.
            tables.forEach { table ->
                runCatching { applyTable(database, table) }.getOrElse { throwable ->
                    if (throwable is CancellationException) throw throwable
                    throw IllegalStateException(
                        "master data table import failed table=${table.tableName}, rows=${table.rows.size}: ${throwable.message}",
                        throwable,
                    )
                }
            }
            // Advertisement rows for publication are taken from stableTables, so they are captured
            // even when a manual sync skipped the write.
            if (ADVERTISEMENT_TABLE_NAMES.all { tableName -> stableTables.any { it.tableName == tableName } }) {
                advertisementRef.element = ImportedAdvertisementSnapshot(
                    stableTables.first { it.tableName == "ad_plan" }.rows.map(::toAdPlanEntity),
                    stableTables.first { it.tableName == "ad_material" }.rows.map(::toAdMaterialEntity),
                )
            }
            val changedTableNames = tables.mapTo(linkedSetOf(), MasterDataTableSnapshot::tableName)
            // Cache entries of tasks affected by the rewritten tables are deleted in the same
            // transaction; an unchanged manual sync deletes none.
            val affectedCacheKeys =
                MasterDataCacheTransferPolicy.invalidationKeys(
                    shopId = shopId,
                    taskNames = MasterDataCacheTransferPolicy.tasksAffectedByTables(changedTableNames),
                )
            if (affectedCacheKeys.isNotEmpty()) {
                database.coreKeyValueDao().deleteByKeys(affectedCacheKeys)
            }
            // Both ordering helpers are told about the commit only after every table write
            // succeeded.
            MasterDataGoodsStatusOrdering.committed(
                update = goodsStatusTables,
                token = token,
                version = envelope.goodsStatusVersion,
            )
            MasterDataCatalogOrdering.committed(
                update = orderedCatalogTables,
                final = stableTables,
                token = token,
                version = envelope.goodsStatusVersion,
            )
            ShopDataScope.requireUnchanged(token)
            // onCommitted rechecks the source last, still inside the transaction, so a source
            // change at this point rolls the domain back.
            onCommitted()
            tablesRef.element = tables.mapTo(linkedSetOf(), MasterDataTableSnapshot::tableName)
    }
}

    private const val TABLE_CORE_KEY_VALUE = "core_key_value"

    /**
     * Builds local counterparts of the incoming tables with the same names and selectors, so the
     * configuration import reads only the rows it may replace.
     */
    private fun buildSelectedTablesForCommit(
        database: CoreRoomDatabase,
        shopId: Long,
        tables: List<MasterDataTableSnapshot>
    ): List<MasterDataTableSnapshot> {
        val tableNames = tables.mapTo(linkedSetOf()) { it.tableName }
        val rowSelectors = tables.mapNotNull { snapshot ->
            snapshot.rowSelector?.let { snapshot.tableName to it }
        }.toMap()
        return buildSelectedTables(
            database = database,
            shopId = shopId,
            scope = MasterDataDistributionScope(
                tableNames = tableNames,
                rowSelectors = rowSelectors
            )
        )
    }

    /**
     * Forces a lazy table list and returns its value.
     */
    private fun selectTablesValue(
        lazy: kotlin.Lazy<List<MasterDataTableSnapshot>>
    ): List<MasterDataTableSnapshot> {
        return lazy.value
    }

    /**
     * Runs cache reloads and import notices for tables already published, then always rethrows the
     * original failure; a reload failure is attached to it as suppressed instead of replacing it.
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
                // Each step is wrapped with its own scope check, so a shop switch stops a step
                // before it touches caches of the new shop.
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
                // The steps run through runIndependentSyncSteps, whose callback here only rechecks
                // the shop scope.
                runIndependentSyncSteps(reloadActions) { _, _ ->
                    ShopDataScope.requireUnchanged(token)
                }
            } catch (reloadFailure: Throwable) {
                failure.addSuppressed(reloadFailure)
            }
        }
        throw failure
    }

    /**
     * Publishes a finished import as separate phases: cache refresh, advertisement publication and
     * notices. Each phase failure is collected, and requireComplete finally receives every
     * failure, including those collected before publication began.
     */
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
        // A fully successful import refreshes caches according to the mode; after failures, only
        // caches of the selected tables are refreshed.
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
        // Advertisement publication needs both ad tables among the selected names and an imported
        // snapshot.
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
            // Settlement-only imports send the settlement notice when it applies but never the
            // general master data notice.
            if (envelope.syncMode != MasterDataSyncMode.SETTLEMENT_CONFIG_ONLY) {
                publishPhase(token, failures, envelope, "master_notice") {
                    OrderSyncBridge.notifyMasterDataImported()
                }
            }
        }
        SyncFailureIsolation.requireComplete(failures)
    }

    /**
     * Runs one publication step between two scope checks. An ordinary exception is added to
     * failures and logged with the encoded envelope; cancellation propagates.
     */
    private fun publishPhase(
        token: ShopDataScopeToken,
        failures: MutableList<Exception>,
        envelope: MasterDataSyncEnvelope,
        phase: String,
        block: () -> Unit
    ) {
        try {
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
            expectedPlans = snapshot.plans,
            expectedMaterials = snapshot.materials,
            expectedShopId = shopId
        )
    }

    /**
     * Applies desk use status and open desk records from the envelope to local desk runtime state.
     * Returns null when the rows carry no status and the envelope has no records and no version;
     * otherwise it needs a version whose authority matches the envelope leader.
     */
    private fun applyDeskRuntime(
        database: CoreRoomDatabase,
        envelope: MasterDataSyncEnvelope,
        table: MasterDataTableSnapshot,
        token: ShopDataScopeToken,
        validateSource: () -> Unit
    ): DeskStatusMutationApplyResult? {
        // Unreadable desk status text fails the desk step even when the desk table itself
        // imported.
        envelope.unreadableDeskStatusJson?.let {
            throw IllegalArgumentException("主数据桌态正文无法解码")
        }
        // Statuses come from the desk rows as passed in; commitToDatabase passes the incoming
        // snapshot, not the rows rewritten by commitSnapshotTables.
        val desks = table.rows.map(::toDeskInfoEntity)
        val rawStatuses = desks.mapNotNull { desk ->
            desk.useStatus?.let { desk.id to it }
        }
        if (rawStatuses.isEmpty() && envelope.deskStatusRecords.isEmpty() && envelope.deskStatusVersion == null) {
            return null
        }
        val version = requireNotNull(envelope.deskStatusVersion) { "DESK_SNAPSHOT_VERSION_MISSING" }
        require(
            version.authority == TableStatusSnapshotAuthority(
                shopId = token.shopId,
                leaderSn = envelope.leaderSn,
                epoch = envelope.leaderEpoch,
                leaseId = envelope.leaderLeaseId
            )
        ) { "主数据桌态主机任期不匹配" }
        val desksById = desks.mapTo(linkedSetOf()) { it.id }
        // Every record must belong to this shop, point at a desk in the snapshot and have a
        // positive id, and no id may repeat; otherwise nothing is applied.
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
        // Records become mutations without their own status map; the sent statuses are forced per
        // desk, and the scope token, source check and snapshot version are passed along to the
        // desk util.
        return DeskInfoUtil.applyRemoteDeskStatusMutationsBlocking(
            database = database,
            mutations = envelope.deskStatusRecords.map { record ->
                DeskInfoUtil.RemoteDeskStatusMutation(
                    record = record,
                    statusByDeskId = emptyMap()
                )
            },
            forcedStatusByDeskId = statuses,
            expectedScope = token,
            onCommitted = { },
            validateExecution = validateSource,
            snapshotVersion = version
        )
    }

    /**
     * Selectors are allowed only in TABLE_SNAPSHOT and only on columns listed for the table in
     * SUPPORTED_ROW_SELECTORS; tables without a selector pass untouched.
     */
    private fun validateRowSelectors(
        tables: List<MasterDataTableSnapshot>,
        syncMode: MasterDataSyncMode
    ) {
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

    /**
     * Deletes the rows a snapshot table will replace: with a selector only the selected rows of
     * this shop, otherwise all of the shop's rows, or the whole table when it has no shop column.
     */
    private fun clearSnapshotTable(
        database: CoreRoomDatabase,
        table: MasterDataTableSnapshot
    ) {
        when (val tableName = table.tableName) {
            // core_key_value rows are upserted by applyTable instead of being deleted first.
            TABLE_CORE_KEY_VALUE -> Unit
            else -> {
                // Names outside FULL_TABLE_NAMES are refused before any SQL is built from the
                // name.
                require(supportsFullSnapshotTable(tableName)) { "Unsupported master data table: $tableName" }
                // The shop id is taken from the current scope, not from the snapshot.
                val shopId = ShopDataScope.requireCurrentShopId()
                val selectorData = table.rowSelector?.also { selector ->
                    require(selector.column in SUPPORTED_ROW_SELECTORS[tableName].orEmpty()) {
                        "不支持的主数据实体清理 table=${tableName} column=${selector.column.name}"
                    }
                }
                if (selectorData != null) {
                    // Example: ids {7, 3} on ass_goods_label give IN (?,?) AND `dept_id` = ? with
                    // arguments 3, 7 and then the shop id, which is always appended after the ids.
                    val placeholders = selectorData.ids.joinToString(",") { "?" }
                    val arguments = mutableListOf<Any?>().apply {
                        selectorData.ids.sorted().forEach(::add)
                    }
                    // employee_user keeps its shop in shop_id, the camelCase tables in deptId and
                    // the remaining shop-scoped tables in dept_id; any other table gets no shop
                    // condition.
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
                        // Tables without a shop column, such as pay_channel, are cleared
                        // completely.
                        database.openHelper.writableDatabase.execSQL("DELETE FROM `$tableName`")
                    }
                }
            }
        }
    }

    /**
     * A full snapshot is every table plus the default cache task names, so core_key_value always
     * has a task set to export.
     */
    private fun buildFullTables(
        database: CoreRoomDatabase,
        shopId: Long
    ): List<MasterDataTableSnapshot> {
        return buildSelectedTables(
            database = database,
            shopId = shopId,
            scope = MasterDataDistributionScope(
            tableNames = FULL_TABLE_NAMES.toSet(),
            cacheTaskNames = MasterDataCacheTransferPolicy.defaultTaskNames()
        )
        )
    }

    /**
     * Validates a scope and reads its tables in FULL_TABLE_NAMES order, whatever order the scope
     * lists them in; the rows are then filtered to the shop by the scope policy.
     */
    private fun buildSelectedTables(
        database: CoreRoomDatabase,
        shopId: Long,
        scope: MasterDataDistributionScope,
    ): List<MasterDataTableSnapshot> {
        val invalidTableNames = scope.tableNames.filterNot(FULL_TABLE_NAMES::contains)
        require(invalidTableNames.isEmpty()) {
            "不支持的主数据表: $invalidTableNames"
        }
        // Cache task names must be RealDataSyncTask constant names; any other name fails the
        // build.
        val invalidCacheTaskNames = scope.cacheTaskNames - RealDataSyncTask.entries.mapTo(linkedSetOf()) { it.name }
        require(invalidCacheTaskNames.isEmpty()) {
            "不支持的主数据缓存任务: $invalidCacheTaskNames"
        }

        return MasterDataScopePolicy.filterShopRows(
            FULL_TABLE_NAMES
                .filter(scope.tableNames::contains)
                .map {
                    buildTableSnapshot(
                        database = database,
                        shopId = shopId,
                        tableName = it,
                        cacheTaskNames = scope.cacheTaskNames,
                        rowSelector = scope.rowSelectors[it],
                    )
                },
            shopId,
        )
    }

    private fun needsAdvertisementPlanContext(scope: MasterDataDistributionScope): Boolean {
        return "ad_material" in scope.tableNames && "ad_plan" !in scope.tableNames
    }

    // Normalizes a row value so that equal data serializes identically: map keys are stringified
    // and sorted, and numbers lose trailing zeros.
    private fun canonicalize(value: Any?): Any? {
        // Example: 5 and 5.0 both become BigDecimal 5, and 2.50 becomes 2.5, so the same value
        // read as different number types compares equal.
        return when (value) {
            is Map<*, *> -> value.entries.associate { it.key.toString() to canonicalize(it.value) }.toSortedMap()
            is Collection<*> -> value.map { canonicalize(it) }
            is Number -> value.toString().toBigDecimalOrNull()?.stripTrailingZeros() ?: value
            else -> value
        }
    }

    // Of core_key_value only the shop's raw business-time entry is compared.
    private fun MasterDataTableSnapshot.manualTableRows(shopId: Long): List<String> {
        // Rows are canonicalized, serialized with nulls kept and sorted, so row order does not
        // matter. Example: for shop 9 the only core_key_value key kept is
        // real_data.shop_business_time.9.raw.
        return rows.asSequence()
            .filter { row ->
                tableName != "core_key_value" ||
                    row["key"] == "real_data.shop_business_time.$shopId.raw"
            }
            .map { row ->
                JSON.toJSONString(
                    canonicalize(row),
                    SerializerFeature.WriteMapNullValue,
                )
            }
            .sorted()
            .toList()
    }

    /**
     * True when every incoming table equals a fresh local read with the same selector and cache
     * tasks; an empty list counts as matching.
     */
    private fun matchesLocalManualTables(
        database: CoreRoomDatabase,
        shopId: Long,
        incomingTables: List<MasterDataTableSnapshot>,
        cacheTaskNames: Set<String>,
    ): Boolean {
        if (incomingTables.isEmpty()) {
            return true
        }
        return incomingTables.all {
            it.manualTableRows(shopId) ==
                buildTableSnapshot(
                    database = database,
                    shopId = shopId,
                    tableName = it.tableName,
                    cacheTaskNames = cacheTaskNames,
                    rowSelector = it.rowSelector,
                ).manualTableRows(shopId)
        }
    }

    // A null rowSelector exports the whole table; otherwise only the selected rows are read.
    private fun buildTableSnapshot(
        database: CoreRoomDatabase,
        shopId: Long,
        tableName: String,
        cacheTaskNames: Set<String>,
        rowSelector: MasterDataRowSelector?
    ): MasterDataTableSnapshot {
        // employee_user, shop_note, mem_recharge_setting and goods_inventory pass the shop id to
        // getAll; the other full reads do not. Selector branches first check the column with
        // requireColumn and then read the sorted ids for the shop.
        val remoteRows = when (tableName) {
            "pay_channel" -> database.payChannelDao().getAll().map { it.toRowMap() }
            "shop_info" -> database.shopInfoDao().getAll().map { it.toRowMap() }
            "shop_payee_bill" -> database.shopPayeeBillDao().getAll().map { it.toRowMap() }
            "shop_scan_config" -> database.shopScanConfigDao().getAll().map { it.toRowMap() }
            "shop_erase_config" -> database.shopEraseConfigDao().getAll().map { it.toRowMap() }
            "shop_pay_channel" -> database.shopPayChannelDao().getAll().map { it.toRowMap() }
            "shop_stall" -> database.shopStallDao().getAll().map { it.toRowMap() }
            "shop_cash_denomination" -> database.shopCashDenominationDao().getAll().map { it.toRowMap() }
            "shop_tax_fee" -> database.shopTaxFeeDao().getAll().map { it.toRowMap() }
            "shop_note" -> database.shopNoteDao().getAll(shopId).map { it.toRowMap() }
            "shop_additional_fee" -> database.shopAdditionalFeeDao().getAll().map { it.toRowMap() }
            "shop_service_fee" -> database.shopServiceFeeDao().getAll().map { it.toRowMap() }
            "goods_unit" -> database.goodsUnitDao().getAll().map { it.toRowMap() }
            "goods_label" -> database.goodsLabelDao().getAll().map { it.toRowMap() }
            "employee_user" -> {
                when (rowSelector) {
                    null -> database.employeeUserDao().getAll(shopId).map { it.toRowMap() }
                    else -> {
                        rowSelector.requireColumn(tableName, MasterDataRowSelectorColumn.USER_ID)
                        database.employeeUserDao().getByIds(rowSelector.ids.sorted(), shopId).map { it.toRowMap() }
                    }
                }
            }
            "goods_specification" -> database.goodsSpecificationDao().getAll().map { it.toRowMap() }
            "goods_practice_category" -> database.goodsPracticeCategoryDao().getAll().map { it.toRowMap() }
            "ass_goods_specification" -> {
                when (rowSelector) {
                    null -> database.assGoodsSpecificationDao().getAll().map { it.toRowMap() }
                    else -> {
                        rowSelector.requireColumn(tableName, MasterDataRowSelectorColumn.GOODS_ID)
                        database.assGoodsSpecificationDao().getByGoodsIds(rowSelector.ids.sorted(), shopId).map { it.toRowMap() }
                    }
                }
            }
            "goods_practice" -> database.goodsPracticeDao().getAll().map { it.toRowMap() }
            "ass_goods_practice" -> {
                when (rowSelector) {
                    null -> database.assGoodsPracticeDao().getAll().map { it.toRowMap() }
                    else -> {
                        rowSelector.requireColumn(tableName, MasterDataRowSelectorColumn.GOODS_ID)
                        database.assGoodsPracticeDao().getByGoodsIds(rowSelector.ids.sorted(), shopId).map { it.toRowMap() }
                    }
                }
            }
            "mem_recharge_setting" -> database.memRechargeSettingDao().getAll(shopId).map { it.toRowMap() }
            "goods_ingredient_category" -> database.goodsIngredientCategoryDao().getAll().map { it.toRowMap() }
            "goods_ingredient" -> database.goodsIngredientDao().getAll().map { it.toRowMap() }
            "ass_goods_ingredient" -> {
                when (rowSelector) {
                    null -> database.assGoodsIngredientDao().getAll().map { it.toRowMap() }
                    else -> {
                        rowSelector.requireColumn(tableName, MasterDataRowSelectorColumn.GOODS_ID)
                        database.assGoodsIngredientDao().getByGoodsIds(rowSelector.ids.sorted(), shopId).map { it.toRowMap() }
                    }
                }
            }
            "goods_package" -> {
                when (rowSelector) {
                    null -> database.goodsPackageDao().getAll().map { it.toRowMap() }
                    else -> {
                        rowSelector.requireColumn(tableName, MasterDataRowSelectorColumn.ID)
                        database.goodsPackageDao().getByIds(rowSelector.ids.sorted(), shopId).map { it.toRowMap() }
                    }
                }
            }
            "ass_package_goods" -> {
                when (rowSelector) {
                    null -> database.assPackageGoodsDao().getAll().map { it.toRowMap() }
                    else -> when (rowSelector.column) {
                        MasterDataRowSelectorColumn.GOODS_ID -> database.assPackageGoodsDao()
                            .getByGoodsIds(rowSelector.ids.sorted(), shopId)
                            .map { it.toRowMap() }
                        MasterDataRowSelectorColumn.PACKAGE_ID -> database.assPackageGoodsDao()
                            .getByPackageIds(rowSelector.ids.sorted(), shopId)
                            .map { it.toRowMap() }
                        MasterDataRowSelectorColumn.USER_ID -> error("${tableName} 不支持按员工主键分发")
                        MasterDataRowSelectorColumn.ID -> error("${tableName} 不支持按关系主键分发")
                    }
                }
            }
            "goods_category" -> database.goodsCategoryDao().getAll().map { it.toRowMap() }
            "goods_info" -> {
                when (rowSelector) {
                    null -> database.goodsInfoDao().getAll().map { it.toRowMap() }
                    else -> {
                        rowSelector.requireColumn(tableName, MasterDataRowSelectorColumn.ID)
                        database.goodsInfoDao().getByIds(rowSelector.ids.sorted(), shopId).map { it.toRowMap() }
                    }
                }
            }
            "ass_goods_label" -> {
                when (rowSelector) {
                    null -> database.assGoodsLabelDao().getAll().map { it.toRowMap() }
                    else -> {
                        rowSelector.requireColumn(tableName, MasterDataRowSelectorColumn.GOODS_ID)
                        database.assGoodsLabelDao().getByGoodsIds(rowSelector.ids.sorted(), shopId).map { it.toRowMap() }
                    }
                }
            }
            "goods_inventory" -> database.goodsInventoryDao().getAll(shopId).map {
                // Inventory rows are passed through the merge policy's transfer form before
                // export.
                MasterDataInventoryMergePolicy.snapshotForTransfer(it).toRowMap()
            }
            "desk_model" -> database.deskModelDao().getAll().map { it.toRowMap() }
            "desk_area" -> database.deskAreaDao().getAll().map { it.toRowMap() }
            "desk_info" -> database.deskInfoDao().getAll().map { it.toRowMap() }
            "ad_plan" -> database.adPlanDao().getAll().map { it.toRowMap() }
            "ad_material" -> database.adMaterialDao().getAll().map { it.toRowMap() }
            "core_key_value" -> buildRealDataCacheRows(database, cacheTaskNames)
            else -> error("不支持的主数据表: $tableName")
        }
        return MasterDataTableSnapshot(
            tableName = tableName,
            rows = remoteRows,
            rowSelector = rowSelector
        )
    }

    /**
     * Reads both advertisement tables unfiltered and leaves shop filtering to the scope policy.
     */
    private fun buildAdvertisementTables(
        database: CoreRoomDatabase,
        shopId: Long,
    ): List<MasterDataTableSnapshot> {
        return MasterDataScopePolicy.filterShopRows(
            listOf(
                MasterDataTableSnapshot(
                    tableName = "ad_plan",
                    rows = database.adPlanDao().getAll().map { entity -> entity.toRowMap() },
                ),
                MasterDataTableSnapshot(
                    tableName = "ad_material",
                    rows = database.adMaterialDao().getAll().map { entity -> entity.toRowMap() },
                ),
            ),
            shopId,
        )
    }

    /**
     * These six tables must equal SETTLEMENT_CONFIG_TABLE_NAMES, or commitToDatabase on the
     * receiver rejects the envelope's table set.
     */
    private fun buildSettlementConfigTables(
        database: CoreRoomDatabase,
        shopId: Long,
    ): List<MasterDataTableSnapshot> {
        return MasterDataScopePolicy.filterShopRows(
            listOf(
                MasterDataTableSnapshot(
                    tableName = "pay_channel",
                    rows = database.payChannelDao().getAll().map { entity -> entity.toRowMap() },
                ),
                MasterDataTableSnapshot(
                    tableName = "shop_pay_channel",
                    rows = database.shopPayChannelDao().getAll().map { entity -> entity.toRowMap() },
                ),
                MasterDataTableSnapshot(
                    tableName = "shop_erase_config",
                    rows = database.shopEraseConfigDao().getAll().map { entity -> entity.toRowMap() },
                ),
                MasterDataTableSnapshot(
                    tableName = "shop_additional_fee",
                    rows = database.shopAdditionalFeeDao().getAll().map { entity -> entity.toRowMap() },
                ),
                MasterDataTableSnapshot(
                    tableName = "shop_tax_fee",
                    rows = database.shopTaxFeeDao().getAll().map { entity -> entity.toRowMap() },
                ),
                MasterDataTableSnapshot(
                    tableName = "shop_service_fee",
                    rows = database.shopServiceFeeDao().getAll().map { entity -> entity.toRowMap() },
                ),
            ),
            shopId,
        )
    }

    /**
     * Fails with the table name when a selector uses a column other than the one that table's
     * branch reads.
     */
    private fun MasterDataRowSelector.requireColumn(
        tableName: String,
        expectedColumn: MasterDataRowSelectorColumn,
    ) {
        require(column == expectedColumn) {
            "主数据实体选择列不匹配 table=$tableName expected=${expectedColumn.name} actual=${column.name}"
        }
    }

    // When selected is given, only the goods tables it names are read, limited to their row selectors.
    private fun readLocalGoodsCatalog(
        database: CoreRoomDatabase,
        shopId: Long,
        selected: List<MasterDataTableSnapshot>? = null,
    ): List<MasterDataTableSnapshot> {
        // Reads local goods catalog rows with raw SQL and types each value by its cursor type:
        // integers as Long, reals as Double, blobs as byte arrays, everything else as text.
        ShopDataScope.requireUnchanged(shopId)
        return FULL_TABLE_NAMES
            .filter { tableName -> tableName != "goods_inventory" }
            .filter { tableName -> MasterDataIsolationPolicy.domain(tableName) == "goods" }
            .filter { tableName -> selected == null || selected.any { table -> table.tableName == tableName } }
            .map { tableName ->
                val selector = selected?.first { table -> table.tableName == tableName }?.rowSelector
                // Example: a GOODS_ID selector with ids 5 and 8 adds AND `<selector column>` IN
                // (?, ?) and binds the shop id, 5 and 8 in that order.
                val selectionSql = selector?.let { rowSelector ->
                            " AND `${rowSelector.column.databaseColumnName}` IN (" +
                                    rowSelector.ids.joinToString { "?" } +
                                    ")"
                        }
                        .orEmpty()
                val queryArgs = (listOf(shopId) + (selector?.ids ?: emptySet())).toTypedArray()
                val rows = database.openHelper.readableDatabase
                    .query(
                        "SELECT * FROM `$tableName` WHERE dept_id = ?$selectionSql",
                        queryArgs,
                    )
                    .use { cursor ->
                        val columnNames = cursor.columnNames
                        buildList {
                            while (cursor.moveToNext()) {
                                add(
                                    columnNames.mapIndexed { index, columnName ->
                                        columnName to when (cursor.getType(index)) {
                                            Cursor.FIELD_TYPE_NULL -> null
                                            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                                            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                                            Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(index)
                                            else -> cursor.getString(index)
                                        }
                                    }.toMap(),
                                )
                            }
                        }
                    }
                MasterDataTableSnapshot(
                    tableName = tableName,
                    rows = rows,
                    rowSelector = selector,
                )
            }
    }

    /**
     * Merges one remote inventory row with the local row of the same target and spec. Returns
     * false when the merge policy keeps nothing; otherwise writes the merged row, records its
     * replica version under the authority, clears its dirty marker and returns true.
     */
    private fun applyInventoryItem(
        database: CoreRoomDatabase,
        remote: GoodsInventoryEntity,
        warnings: GoodsInventorySnapshotWarnings,
        protectedRemoteKeys: Set<String>,
        shopId: Long,
        authority: GoodsInventoryWriteAuthority,
    ): Boolean {
        ShopDataScope.requireUnchanged(shopId)
        val local = database.goodsInventoryDao()
            .getBySpecId(remote.targetType, remote.targetId, remote.specId, shopId)
        // Target type, target id and spec id joined by colons; it keys the accepted version passed
        // to the merge policy.
        val remoteKey = "${remote.targetType}:${remote.targetId}:${remote.specId}"
        // warnings.applyTo fills the remote row's warning settings against the local row first;
        // the dirty keys and the accepted replica version then let the policy keep the local row
        // instead.
        val merged = MasterDataInventoryMergePolicy.remoteItemsToImport(
            localItems = listOfNotNull(local),
            remoteItems = listOf(warnings.applyTo(remote, local)),
            localDirtyTargetKeys = protectedRemoteKeys,
            expectedShopId = shopId,
            acceptedVersions = mapOf(
                remoteKey to InventoryReplicaVersionStore.acceptedVersion(
                    database = database,
                    shopId = shopId,
                    type = remote.targetType,
                    id = remote.targetId,
                    specId = remote.specId,
                    authority = authority,
                ),
            ),
        ).singleOrNull() ?: return false
        database.goodsInventoryDao().insertAll(listOf(merged))
        InventoryReplicaVersionStore.recordInTransaction(
            db = database,
            entity = merged,
            authority = authority,
        )
        val markerKey = GoodsInventoryDirtyOutboxPolicy.markerKey(
            shopId = shopId,
            targetType = merged.targetType,
            targetId = merged.targetId,
            specId = merged.specId,
        )
        // The marker is deleted by key and by the value read here, so only that exact marker entry
        // is removed.
        database.coreKeyValueDao().getByKey(markerKey)?.let { marker ->
            database.coreKeyValueDao().deleteByKeyAndValue(markerKey, marker.value)
        }
        CoreLogger.i(
            "MasterDataSyncCodec",
            "master data inventory target merged shopId=$shopId before=$local after=$merged",
        )
        return true
    }

    // Writes one master data table snapshot into the local database,
    // choosing the DAO and row decoder by table name.
    private fun applyTable(
        database: CoreRoomDatabase,
        table: MasterDataTableSnapshot
    ) {
        // Goods decoders receive the current shop id for every row; the other decoders take any
        // shop id from the row itself.
        when (table.tableName) {
            "goods_info" -> database.goodsInfoDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.goods(row, ShopDataScope.requireCurrentShopId()) })
            "goods_category" -> database.goodsCategoryDao().insertAll(table.rows.map { row -> MasterDataDictionaryRowDecoder.category(row, ShopDataScope.requireCurrentShopId()) })
            "goods_ingredient" -> database.goodsIngredientDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.ingredient(row, ShopDataScope.requireCurrentShopId()) })
            "goods_ingredient_category" -> database.goodsIngredientCategoryDao().insertAll(table.rows.map { row -> MasterDataDictionaryRowDecoder.ingredientCategory(row, ShopDataScope.requireCurrentShopId()) })
            "goods_practice" -> database.goodsPracticeDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.practice(row, ShopDataScope.requireCurrentShopId()) })
            "goods_practice_category" -> database.goodsPracticeCategoryDao().insertAll(table.rows.map { row -> MasterDataDictionaryRowDecoder.practiceCategory(row, ShopDataScope.requireCurrentShopId()) })
            "goods_package" -> database.goodsPackageDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.goodsPackage(row, ShopDataScope.requireCurrentShopId()) })
            "goods_unit" -> database.goodsUnitDao().insertAll(table.rows.map { row -> MasterDataDictionaryRowDecoder.unit(row, ShopDataScope.requireCurrentShopId()) })
            "goods_label" -> database.goodsLabelDao().insertAll(table.rows.map { row -> MasterDataDictionaryRowDecoder.label(row, ShopDataScope.requireCurrentShopId()) })
            "goods_specification" -> database.goodsSpecificationDao().insertAll(table.rows.map { row -> MasterDataDictionaryRowDecoder.specification(row, ShopDataScope.requireCurrentShopId()) })
            "shop_scan_config" -> database.shopScanConfigDao().insertAll(table.rows.map(::toShopScanConfigEntity))
            "employee_user" -> {
                database.employeeUserDao().insertAll(table.rows.map(::toEmployeeUserEntity))
                // The employee snapshot is marked committed for the shop right after the insert,
                // in the same transaction.
                EmployeeInfoManager.markSnapshotCommitted(database, ShopDataScope.requireCurrentShopId())
            }
            "shop_stall" -> database.shopStallDao().insertAll(table.rows.map(::toShopStallEntity))
            "shop_erase_config" -> database.shopEraseConfigDao().insertAll(table.rows.map(::toShopEraseConfigEntity))
            "mem_recharge_setting" -> database.memRechargeSettingDao().insertAll(table.rows.map(::toMemRechargeSettingEntity))
            "shop_pay_channel" -> database.shopPayChannelDao().insertAll(table.rows.map(::toShopPayChannelEntity))
            "shop_note" -> database.shopNoteDao().insertAll(table.rows.map(MasterDataSyncCodec::decodeShopNoteRow))
            "ad_plan" -> database.adPlanDao().insertAll(table.rows.map(::toAdPlanEntity))
            "ad_material" -> database.adMaterialDao().insertAll(table.rows.map(::toAdMaterialEntity))
            "core_key_value" -> database.coreKeyValueDao().insertOrReplaceAll(table.rows.map { row ->
                MasterDataCacheRowDecoder.decode(row)
            })
            "shop_info" -> database.shopInfoDao().insertAll(table.rows.map(::toShopInfoEntity))
            "shop_service_fee" -> database.shopServiceFeeDao().insertAll(table.rows.map(::toShopServiceFeeEntity))
            "shop_additional_fee" -> database.shopAdditionalFeeDao().insertAll(table.rows.map(::toShopAdditionalFeeEntity))
            "shop_tax_fee" -> database.shopTaxFeeDao().insertAll(table.rows.map(::toShopTaxFeeEntity))
            "shop_cash_denomination" -> database.shopCashDenominationDao().insertAll(table.rows.map(::toShopCashDenominationEntity))
            "shop_payee_bill" -> database.shopPayeeBillDao().insertAll(table.rows.map(::toShopPayeeBillEntity))
            "desk_model" -> database.deskModelDao().insertAll(table.rows.map(::toDeskModelEntity))
            "desk_area" -> database.deskAreaDao().insertAll(table.rows.map(::toDeskAreaEntity))
            "desk_info" -> database.deskInfoDao().insertAll(table.rows.map(::toDeskInfoEntity))
            "ass_goods_label" -> database.assGoodsLabelDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.labelRelation(row, ShopDataScope.requireCurrentShopId()) })
            "ass_goods_specification" -> database.assGoodsSpecificationDao().insertAll(table.rows.map { row -> MasterDataSpecificationRowDecoder.decode(row, ShopDataScope.requireCurrentShopId()) })
            "ass_goods_ingredient" -> database.assGoodsIngredientDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.ingredientRelation(row, ShopDataScope.requireCurrentShopId()) })
            "ass_goods_practice" -> database.assGoodsPracticeDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.practiceRelation(row, ShopDataScope.requireCurrentShopId()) })
            "ass_package_goods" -> database.assPackageGoodsDao().insertAll(table.rows.map { row -> MasterDataCatalogRowDecoder.packageRelation(row, ShopDataScope.requireCurrentShopId()) })
            "pay_channel" -> database.payChannelDao().insertAll(table.rows.map(::toPayChannelEntity))
            else -> CoreLogger.w("MasterDataSyncCodec", "skip unknown master data table=${table.tableName}")
        }
    }

    /**
     * 按任务键顺序导出当前门店的 core_key_value 缓存行；本地不存在的键直接跳过。
     */
    private fun buildRealDataCacheRows(
        database: CoreRoomDatabase,
        cacheTaskNames: Set<String>
    ): List<Map<String, Any?>> {
        val dao = database.coreKeyValueDao()
        val shopId = ShopDataScope.requireCurrentShopId()
        // An empty task set is refused rather than producing an empty cache export.
        require(cacheTaskNames.isNotEmpty()) {
            "core_key_value \u5feb\u7167\u7f3a\u5c11\u660e\u786e\u7684\u540e\u53f0\u4efb\u52a1\u4f5c\u7528\u57df"
        }
        val keys = MasterDataCacheTransferPolicy.keys(shopId, cacheTaskNames)
        if (keys.isEmpty()) {
            return emptyList()
        }
        val entitiesByKey: Map<String, CoreKeyValueEntity> = dao.getByKeys(keys).associateBy { it.key }
        // Output follows the key order given by the policy; keys missing locally are skipped.
        return keys.mapNotNull { entitiesByKey[it] }.map { toRowMap(it) }
    }

    /**
     * Decodes a configuration row only to see whether it throws; the entity is discarded. Tables
     * not listed fail.
     */
    internal fun validateConfigurationRow(table: String, row: Map<String, Any?>) {
        when (table) {
            "pay_channel" -> toPayChannelEntity(row)
            "shop_info" -> toShopInfoEntity(row)
            "shop_note" -> decodeShopNoteRow(row)
            "shop_service_fee" -> toShopServiceFeeEntity(row)
            "employee_user" -> toEmployeeUserEntity(row)
            "mem_recharge_setting" -> toMemRechargeSettingEntity(row)
            "shop_stall" -> toShopStallEntity(row)
            "shop_payee_bill" -> toShopPayeeBillEntity(row)
            "shop_cash_denomination" -> toShopCashDenominationEntity(row)
            "shop_tax_fee" -> toShopTaxFeeEntity(row)
            "shop_erase_config" -> toShopEraseConfigEntity(row)
            "shop_additional_fee" -> toShopAdditionalFeeEntity(row)
            "desk_model" -> toDeskModelEntity(row)
            "desk_area" -> toDeskAreaEntity(row)
            "desk_info" -> toDeskInfoEntity(row)
            "shop_scan_config" -> toShopScanConfigEntity(row)
            "shop_pay_channel" -> toShopPayChannelEntity(row)
            else -> error("Unsupported configuration table=$table")
        }
    }

    /**
     * Parses one table object. Rows that are not JSON objects are kept as malformed with their
     * index. Example: rows [{a}, 5, {b}] give two parsed rows and one malformed row at index 1.
     */
    private fun parseTableSnapshot(objectBody: JSONObject): MasterDataTableSnapshot {
        val tableName = objectBody.getString("tableName") ?: ""
        require(tableName.isNotBlank()) { "Missing master data table name" }
        val rows = objectBody["rows"] as? JSONArray
            ?: throw IllegalArgumentException(
                "Missing or invalid master data rows table=$tableName raw=${objectBody.toJSONString()}"
            )
        val rowSelector = objectBody.syncObject("rowSelector")?.let { selector ->
            val columnName = selector.getString("column") ?: ""
            // The selector column is matched by enum name; the ids array must be present and is
            // parsed by the scope policy.
            val column = MasterDataRowSelectorColumn.entries.firstOrNull { it.name == columnName }
                ?: error("Unsupported master data row selector column: $columnName")
            val ids = selector.syncArray("ids")
                ?: throw IllegalArgumentException("Missing master data row selector ids table=$tableName")
            MasterDataRowSelector(column, MasterDataScopePolicy.parseSelectorIds(ids, tableName))
        }
        // 非 JSON 对象的行记录为异常行，其余行转换为行映射
        val malformedRows = mutableListOf<MasterDataMalformedRow>()
        val parsedRows = rows.mapIndexedNotNull { index, value ->
            if (value is JSONObject) {
                toRowMap(value)
            } else {
                malformedRows.add(MasterDataMalformedRow(index, value))
                null
            }
        }
        return MasterDataTableSnapshot(tableName, parsedRows, rowSelector, malformedRows)
    }

    @Suppress("UNCHECKED_CAST")
    private fun toRowMap(value: Any): Map<String, Any?> {
        // Round-trips through JSON into a LinkedHashMap, so entities and JSON objects become plain
        // maps that keep their key order.
        return JSON.parseObject(JSON.toJSONString(value), LinkedHashMap::class.java) as Map<String, Any?>
    }

    @JvmName("entityToRowMap")
    private fun Any.toRowMap(): Map<String, Any?> = toRowMap(this)

    private fun valueOf(row: Map<String, Any?>, vararg keys: String): Any? {
        // The first key present wins even when its value is null; later keys are not tried.
        // Example: decodeShopNoteRow with default set to null never reads isDefault.
        keys.firstOrNull(row::containsKey)?.let { return row[it] }
        return null
    }

    /**
     * Missing or unreadable values become 0.
     */
    private fun longValue(row: Map<String, Any?>, vararg keys: String): Long = longValueOrNull(row, *keys) ?: 0L

    /**
     * Moves the found value under the first key name so MasterDataRowValues parses it, whichever
     * alias matched; the int, decimal and boolean readers below do the same.
     */
    private fun longValueOrNull(row: Map<String, Any?>, vararg keys: String): Long? = MasterDataRowValues.long(mapOf(keys.first() to valueOf(row, *keys)), keys.first())

    private fun intValue(row: Map<String, Any?>, vararg keys: String): Int? = MasterDataRowValues.integer(mapOf(keys.first() to valueOf(row, *keys)), keys.first())

    private fun decimalValue(row: Map<String, Any?>, vararg keys: String): BigDecimal? = MasterDataRowValues.decimal(mapOf(keys.first() to valueOf(row, *keys)), keys.first())

    private fun booleanValue(row: Map<String, Any?>, vararg keys: String): Boolean? = MasterDataRowValues.boolean(mapOf(keys.first() to valueOf(row, *keys)), keys.first())

    /**
     * Maps, JSON objects and collections come back as JSON text; other values use toString, so
     * numbers become their text form.
     */
    private fun stringValue(row: Map<String, Any?>, vararg keys: String): String? {
        val value = valueOf(row, *keys) ?: return null
        return when (value) {
            is JSONObject -> JSON.toJSONString(value)
            is Map<*, *> -> JSON.toJSONString(value)
            is Collection<*> -> JSON.toJSONString(value)
            else -> value.toString()
        }
    }

    /**
     * Nested objects become maps with string keys; any other value gives null.
     */
    private fun toRowMapOrNull(value: Any?): Map<String, Any?>? {
        return when (value) {
            is JSONObject -> toRowMap(value)
            is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
            else -> null
        }
    }

    private fun toDeskAreaEntity(row: Map<String, Any?>): DeskAreaEntity {
        return DeskAreaEntity(
            id = longValue(row, "id"),
            name = stringValue(row, "name"),
            remark = stringValue(row, "remark"),
            deptId = longValueOrNull(row, "deptId")
        )
    }

    private fun toDeskModelEntity(row: Map<String, Any?>): DeskModelEntity {
        return DeskModelEntity(
            id = longValue(row, "id"),
            name = stringValue(row, "name"),
            standard = intValue(row, "standard"),
            deptId = longValueOrNull(row, "deptId"),
            remark = stringValue(row, "remark")
        )
    }

    private fun toDeskInfoEntity(row: Map<String, Any?>): DeskInfoEntity {
        return DeskInfoEntity(
            id = longValue(row, "id"),
            name = stringValue(row, "name"),
            sort = intValue(row, "sort"),
            status = booleanValue(row, "status"),
            useStatus = stringValue(row, "useStatus"),
            areaId = longValueOrNull(row, "areaId"),
            modelId = longValueOrNull(row, "modelId"),
            deptId = longValueOrNull(row, "deptId"),
            remark = stringValue(row, "remark")
        )
    }

    /**
     * A missing userId, shopId or deptId becomes 0; lockFlag is kept only when UserState
     * recognizes it, otherwise null.
     */
    private fun toEmployeeUserEntity(row: Map<String, Any?>): EmployeeUserEntity {
        return EmployeeUserEntity(
            userId = longValue(row, "userId"),
            shopId = longValue(row, "shopId"),
            username = stringValue(row, "username"),
            lockFlag = UserState.fromValue(stringValue(row, "lockFlag"))?.value,
            passwordExpireFlag = stringValue(row, "passwordExpireFlag"),
            phone = stringValue(row, "phone"),
            avatar = stringValue(row, "avatar"),
            nickname = stringValue(row, "nickname"),
            name = stringValue(row, "name"),
            shortPassword = stringValue(row, "shortPassword"),
            email = stringValue(row, "email"),
            roleId = longValueOrNull(row, "roleId"),
            roleName = stringValue(row, "roleName"),
            roleCode = stringValue(row, "roleCode"),
            roleDesc = stringValue(row, "roleDesc"),
            dsType = intValue(row, "dsType"),
            dsScope = stringValue(row, "dsScope"),
            roleType = stringValue(row, "roleType"),
            deptId = longValue(row, "deptId"),
            supportTerminalCodes = stringValue(row, "supportTerminalCodes"),
            roleCreateBy = stringValue(row, "roleCreateBy"),
            roleCreateTime = stringValue(row, "roleCreateTime")
        )
    }

    /**
     * currencyPoint is clamped to 0..3, so 5 becomes 3 and -1 becomes 0. currencyCalculation and
     * currencyFormat go through their resolve functions, delFlag is kept only when recognized, and
     * currencyType is decoded from a nested object when present.
     */
    private fun toShopInfoEntity(row: Map<String, Any?>): ShopInfoEntity {
        return ShopInfoEntity(
            id = longValue(row, "id"),
            name = stringValue(row, "name"),
            currencyId = longValueOrNull(row, "currencyId"),
            currencyPoint = intValue(row, "currencyPoint")?.coerceIn(0, 3),
            currencyCalculation = ShopCurrencyCalculation.resolve(stringValue(row, "currencyCalculation")).value,
            locationId = longValueOrNull(row, "locationId"),
            address = stringValue(row, "address"),
            businessStatus = booleanValue(row, "businessStatus"),
            businessTime = stringValue(row, "businessTime"),
            controlPassword = stringValue(row, "controlPassword"),
            startDate = stringValue(row, "startDate"),
            endDate = stringValue(row, "endDate"),
            status = booleanValue(row, "status"),
            delFlag = LogicalDeleteFlag.fromValue(stringValue(row, "delFlag"))?.value,
            logo = stringValue(row, "logo"),
            number = stringValue(row, "number"),
            code = stringValue(row, "code"),
            taxNumPrefix = stringValue(row, "taxNumPrefix"),
            timeZone = stringValue(row, "timeZone"),
            productTax = booleanValue(row, "productTax"),
            deptId = longValueOrNull(row, "deptId"),
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime"),
            updateBy = stringValue(row, "updateBy"),
            updateTime = stringValue(row, "updateTime"),
            managePassword = stringValue(row, "managePassword"),
            sysUser = stringValue(row, "sysUser"),
            currencyType = valueOf(row, "currencyType")?.let(::toRowMapOrNull)?.let(::toShopCurrencyType),
            currencyFormat = ShopCurrencyFormat.resolve(stringValue(row, "currencyFormat")).name
        )
    }

    private fun toShopCurrencyType(row: Map<String, Any?>): ShopCurrencyType {
        return ShopCurrencyType(
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime"),
            id = longValueOrNull(row, "id"),
            countryId = longValueOrNull(row, "countryId"),
            name = stringValue(row, "name"),
            originCurrency = stringValue(row, "originCurrency"),
            standardCurrency = stringValue(row, "standardCurrency"),
            chineseName = stringValue(row, "chineseName")
        )
    }

    private fun toShopPayeeBillEntity(row: Map<String, Any?>): ShopPayeeBillEntity {
        return ShopPayeeBillEntity(
            id = longValue(row, "id"),
            logo = stringValue(row, "logo"),
            showNumber = booleanValue(row, "showNumber"),
            billName = stringValue(row, "billName"),
            companyName = stringValue(row, "companyName"),
            companyAddress = stringValue(row, "companyAddress"),
            taxNumber = stringValue(row, "taxNumber"),
            phone = stringValue(row, "phone"),
            position = stringValue(row, "position"),
            deptId = longValueOrNull(row, "deptId"),
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime")
        )
    }

    private fun toShopStallEntity(row: Map<String, Any?>): ShopStallEntity {
        return ShopStallEntity(
            id = longValue(row, "id"),
            name = stringValue(row, "name"),
            deptId = longValue(row, "deptId")
        )
    }

    private fun toPayChannelEntity(row: Map<String, Any?>): PayChannelEntity {
        return PayChannelEntity(
            id = longValue(row, "id"),
            name = stringValue(row, "name"),
            icon = stringValue(row, "icon"),
            status = booleanValue(row, "status"),
            code = stringValue(row, "code"),
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime")
        )
    }

    /**
     * accountingPayment defaults to false when missing or unreadable.
     */
    private fun toShopPayChannelEntity(row: Map<String, Any?>): ShopPayChannelEntity {
        return ShopPayChannelEntity(
            id = longValue(row, "id"),
            channelId = longValueOrNull(row, "channelId"),
            name = stringValue(row, "name"),
            icon = stringValue(row, "icon"),
            status = booleanValue(row, "status"),
            type = stringValue(row, "type"),
            deptId = longValueOrNull(row, "deptId"),
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime"),
            accountingPayment = booleanValue(row, "accountingPayment") ?: false
        )
    }

    /**
     * deptId goes through ShopDataScope.resolveIncomingShopId instead of being copied.
     */
    private fun toMemRechargeSettingEntity(row: Map<String, Any?>): MemRechargeSettingEntity =
        MemRechargeSettingEntity(
            id = longValue(row, "id"),
            type = stringValue(row, "type"),
            standards = decimalValue(row, "standards"),
            value = decimalValue(row, "value"),
            status = booleanValue(row, "status"),
            remark = stringValue(row, "remark"),
            deptId = ShopDataScope.resolveIncomingShopId(longValueOrNull(row, "deptId")),
            createTime = stringValue(row, "createTime"),
            createBy = stringValue(row, "createBy"),
            updateTime = stringValue(row, "updateTime"),
            updateBy = stringValue(row, "updateBy")
        )

    private fun toShopScanConfigEntity(row: Map<String, Any?>): ShopScanConfigEntity =
        ShopScanConfigEntity(
            id = longValue(row, "id"),
            open = booleanValue(row, "open"),
            source = stringValue(row, "source"),
            type = stringValue(row, "type"),
            mode = stringValue(row, "mode"),
            orderType = stringValue(row, "orderType"),
            payModel = stringValue(row, "payModel"),
            autoReceiving = booleanValue(row, "autoReceiving"),
            autoSettle = booleanValue(row, "autoSettle"),
            current = booleanValue(row, "current"),
            payTimeout = booleanValue(row, "payTimeout"),
            payTimeoutMin = intValue(row, "payTimeoutMin"),
            deptId = longValueOrNull(row, "deptId"),
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime")
        )

    private fun toShopEraseConfigEntity(row: Map<String, Any?>): ShopEraseConfigEntity =
        ShopEraseConfigEntity(
            id = longValue(row, "id"),
            enabled = booleanValue(row, "enabled"),
            rule = stringValue(row, "rule"),
            name = stringValue(row, "name"),
            precision = decimalValue(row, "precision"),
            autoEnabled = booleanValue(row, "autoEnabled"),
            deptId = longValueOrNull(row, "deptId"),
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime")
        )

    private fun toShopAdditionalFeeEntity(row: Map<String, Any?>): ShopAdditionalFeeEntity {
        // Payment and charge types are passed through their enum lookups before being stored.
        val paymentType = ShopAdditionalFeePaymentType.fromValue(stringValue(row, "paymentType"))
        val chargeType = ShopAdditionalFeeChargeType.fromValue(stringValue(row, "chargeType"))
        return ShopAdditionalFeeEntity(
            id = longValue(row, "id"),
            name = stringValue(row, "name"),
            paymentType = paymentType?.value,
            paymentValue = decimalValue(row, "paymentValue"),
            applicableType = stringValue(row, "applicableType"),
            status = booleanValue(row, "status"),
            feeLimit = decimalValue(row, "feeLimit"),
            chargeType = chargeType?.value,
            purchasesOver = decimalValue(row, "purchasesOver"),
            gst = booleanValue(row, "gst"),
            service = booleanValue(row, "service"),
            deptId = longValueOrNull(row, "deptId"),
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime"),
            updateBy = stringValue(row, "updateBy"),
            updateTime = stringValue(row, "updateTime"),
            费用 = decimalValue(row, "费用")
        )
    }

    private fun toShopTaxFeeEntity(row: Map<String, Any?>): ShopTaxFeeEntity =
        ShopTaxFeeEntity(
            id = longValue(row, "id"),
            status = booleanValue(row, "status"),
            name = stringValue(row, "name"),
            paymentMethod = stringValue(row, "paymentMethod"),
            rate = decimalValue(row, "rate"),
            serviceTaxable = booleanValue(row, "serviceTaxable"),
            deptId = longValueOrNull(row, "deptId"),
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime"),
            updateBy = stringValue(row, "updateBy"),
            updateTime = stringValue(row, "updateTime"),
            labelInfoList = stringValue(row, "labelInfoList"),
            amount = decimalValue(row, "amount")
        )

    private fun toShopServiceFeeEntity(row: Map<String, Any?>): ShopServiceFeeEntity =
        ShopServiceFeeEntity(
            id = longValue(row, "id"),
            status = booleanValue(row, "status"),
            rate = decimalValue(row, "rate"),
            take = booleanValue(row, "take"),
            deptId = longValueOrNull(row, "deptId"),
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime"),
            updateBy = stringValue(row, "updateBy"),
            updateTime = stringValue(row, "updateTime"),
            amount = decimalValue(row, "amount")
        )

    private fun toShopCashDenominationEntity(row: Map<String, Any?>): ShopCashDenominationEntity =
        ShopCashDenominationEntity(
            id = longValue(row, "id"),
            amount = decimalValue(row, "amount"),
            scenes = stringValue(row, "scenes"),
            sortOrder = intValue(row, "sortOrder"),
            deptId = longValueOrNull(row, "deptId"),
            createBy = stringValue(row, "createBy"),
            createTime = stringValue(row, "createTime")
        )

    /**
     * code becomes empty text and deptId 0 when missing; isDefault is true only for a readable
     * true under default or isDefault.
     */
    internal fun decodeShopNoteRow(row: Map<String, Any?>): ShopNoteEntity = ShopNoteEntity(
        id = longValue(row, "id"),
        code = stringValue(row, "code").orEmpty(),
        details = stringValue(row, "details"),
        isDefault = booleanValue(row, "default", "isDefault") == true,
        deptId = longValue(row, "deptId"),
        createBy = stringValue(row, "createBy"),
        createTime = stringValue(row, "createTime")
    )

    /** 广告方案行解析入口，店铺 id 取自行内 deptId。 */
    internal fun toAdPlanEntity(row: Map<String, Any?>): AdPlanEntity =
        AdRowDecoder.plan(row, AdRowIdentity.required(row, "deptId"))

    /** 广告素材行解析入口，店铺 id 取自行内 deptId。 */
    internal fun toAdMaterialEntity(row: Map<String, Any?>): AdMaterialEntity =
        AdRowDecoder.material(row, AdRowIdentity.required(row, "deptId"))

    /**
     * Carries the decoded plans and materials out of the domain transaction to the publication
     * that runs after commit.
     */
    private data class ImportedAdvertisementSnapshot(
        val plans: List<AdPlanEntity>,
        val materials: List<AdMaterialEntity>
    )
}
