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

object MasterDataSyncCodec {

    const val TASK_TYPE_MASTER_DATA_SYNC = "master_data_initial_sync"
    private const val TAG = "MasterDataSyncCodec"
    private const val GOODS_INVENTORY_TABLE_NAME = "goods_inventory"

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

    private val ADVERTISEMENT_TABLE_NAMES = listOf("ad_plan", "ad_material")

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

    internal fun supportsFullSnapshotTable(tableName: String): Boolean {
        return tableName in FULL_TABLE_NAMES
    }

    internal fun requiresShopScope(tableName: String): Boolean {
        return tableName in TABLES_WITH_SHOP_ID
    }

    fun encode(envelope: MasterDataSyncEnvelope): String {
        if (envelope.unreadableDeskStatusJson == null && envelope.tables.all { it.malformedRows.isEmpty() && it.unreadableTableJson == null }) {
            // Nothing raw to restore: serialize the envelope as is.
            return JSON.toJSONString(envelope)
        }
        // Splice the raw desk status and table JSON back over the serialized envelope.
        val root = JSON.parseObject(JSON.toJSONString(envelope))
        envelope.unreadableDeskStatusJson?.let { root.putAll(JSON.parseObject(it)) }
        val tables = root.getJSONArray("tables")
        envelope.tables.forEachIndexed { index, snapshot ->
            when {
                snapshot.unreadableTableJson != null ->
                    tables[index] = JSON.parseObject(snapshot.unreadableTableJson)
                snapshot.malformedRows.isNotEmpty() ->
                    tables.getJSONObject(index)["rows"] = MasterDataStructurePolicy.rawRows(snapshot)
            }
        }
        return root.toJSONString()
    }

    fun decode(content: String): MasterDataSyncEnvelope {
        val root = JSON.parseObject(content)
        val syncModeName = root.getString("syncMode")
            ?: throw IllegalArgumentException("Missing master data sync mode")
        val syncMode = MasterDataSyncMode.entries.firstOrNull { it.name == syncModeName }
            ?: throw IllegalArgumentException("Unsupported master data sync mode: $syncModeName")
        val tablesJson = root.get("tables") as? JSONArray
            ?: throw IllegalArgumentException("Missing master data tables")
        var deskStatusDecodeFailure: Exception? = null
        val deskStatusRecords = runCatching {
            root.syncArray("deskStatusRecords").orEmpty().map { item ->
                requireNotNull(DeskInfoUtil.parseDeskRecordPayload(item))
            }
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            deskStatusDecodeFailure = throwable as? Exception
                ?: throw throwable
            CoreLogger.e(
                TAG,
                "master data desk records decode failed raw=${root.get("deskStatusRecords")}",
                throwable
            )
            emptyList()
        }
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
            CoreLogger.e(
                TAG,
                "master data goods version decode failed raw=${root.get("goodsStatusVersion")}",
                throwable
            )
        }.getOrNull()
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
            val tableName = tableObject.getString("tableName").orEmpty()
            if (!supportsFullSnapshotTable(tableName)) {
                throw IllegalArgumentException("不支持的主数据表 index=$index table=$tableName")
            }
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

}
