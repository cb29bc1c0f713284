package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask

// This file shows part 6 of 11 of the MasterDataSyncCodec object. This part builds the selected
// master-data table snapshots, checks the scope against known tables and cache tasks, and compares
// incoming snapshots with local ones after canonicalizing their rows.
// Members used here but declared in other parts:
//   private val FULL_TABLE_NAMES: List<String>
//   private fun buildTableSnapshot(database: CoreRoomDatabase, shopId: Long, tableName: String, cacheTaskNames: Set<String>, rowSelector: MasterDataRowSelector?): MasterDataTableSnapshot
internal object MasterDataSyncCodec {

    private fun buildSelectedTables(
        database: CoreRoomDatabase,
        shopId: Long,
        scope: MasterDataDistributionScope,
    ): List<MasterDataTableSnapshot> {
        // Unknown table or cache task names throw IllegalArgumentException before any snapshot is
        // read.
        val invalidTableNames = scope.tableNames.filterNot(FULL_TABLE_NAMES::contains)
        require(invalidTableNames.isEmpty()) {
            "不支持的主数据表: $invalidTableNames"
        }
        // Task names must match RealDataSyncTask entry names exactly, including case.
        val invalidCacheTaskNames = scope.cacheTaskNames - RealDataSyncTask.entries.mapTo(linkedSetOf()) { it.name }
        require(invalidCacheTaskNames.isEmpty()) {
            "不支持的主数据缓存任务: $invalidCacheTaskNames"
        }

        // Snapshots follow FULL_TABLE_NAMES order, not scope order, and a table named twice in
        // scope is built once.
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
        // Numbers compare by value, so 1.50 and 1.5 both become 1.5. NaN or Infinity fail to parse
        // and keep their original value.
        return when (value) {
            is Map<*, *> -> value.entries.associate { it.key.toString() to canonicalize(it.value) }.toSortedMap()
            is Collection<*> -> value.map { canonicalize(it) }
            is Number -> value.toString().toBigDecimalOrNull()?.stripTrailingZeros() ?: value
            else -> value
        }
    }

    // Of core_key_value only the shop's raw business-time entry is compared.
    private fun MasterDataTableSnapshot.manualTableRows(shopId: Long): List<String> {
        // Serialized rows are sorted so row order never affects equality. Duplicate rows are kept,
        // so duplicate counts still matter.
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

    private fun matchesLocalManualTables(
        database: CoreRoomDatabase,
        shopId: Long,
        incomingTables: List<MasterDataTableSnapshot>,
        cacheTaskNames: Set<String>,
    ): Boolean {
        // An empty incoming list always counts as matching.
        if (incomingTables.isEmpty()) {
            return true
        }
        return incomingTables.all {
            // The local snapshot is rebuilt with the incoming table's row selector and the same
            // cache tasks, so both sides cover the same rows.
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

}
