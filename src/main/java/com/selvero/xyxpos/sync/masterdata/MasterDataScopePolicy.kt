/*
 * Keeps incoming master data to one shop and to each table's row selector. filterShopRows drops
 * out-of-shop rows. validateIncoming fails when that filtering changes anything or when a row
 * misses its selector. parseSelectorIds builds selector id sets. All of them read ids through
 * exactIdOrNull, which keeps only positive longs.
 */
package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON

object MasterDataScopePolicy {

    fun filterShopRows(
        tables: List<MasterDataTableSnapshot>,
        shopId: Long
    ): List<MasterDataTableSnapshot> {
        require(shopId > 0L) { "主数据缺少真实店铺身份 shopId=$shopId" }
        return tables.map { table ->
            val shopScopeColumns = when {
                // shop_info is matched on its own id, employee_user on a shop column, and other
                // shop-scoped tables on a dept column. Any other table passes through untouched.
                table.tableName == "shop_info" -> arrayOf("id")
                table.tableName == "employee_user" -> arrayOf("shopId", "shop_id")
                MasterDataSyncCodec.requiresShopScope(table.tableName) -> arrayOf("deptId", "dept_id")
                else -> return@map table
            }
            // A row whose scope column is missing, non-positive or unparseable gives null, which
            // never equals shopId, so the row is dropped. For example, with shopId 7 a row with
            // dept_id 7 is kept and a row with dept_id 0 is dropped.
            MasterDataStructurePolicy.filterRows(table) { row ->
                exactIdOrNull(row, *shopScopeColumns) == shopId
            }
        }
    }

    fun validateIncoming(tables: List<MasterDataTableSnapshot>, shopId: Long) {
        require(filterShopRows(tables, shopId) == tables) {
            "Master data contains rows outside current shop: shopId=$shopId"
        }
        tables.forEach { table ->
            val selector = table.rowSelector ?: return@forEach
            val selectorColumns = when (selector.column) {
                MasterDataRowSelectorColumn.ID -> arrayOf("id")
                MasterDataRowSelectorColumn.USER_ID -> arrayOf("user_id", "userId")
                MasterDataRowSelectorColumn.GOODS_ID -> arrayOf("goods_id", "goodsId")
                MasterDataRowSelectorColumn.PACKAGE_ID -> arrayOf("package_id", "packageId")
            }
            table.rows.forEach { row ->
                val rowId = exactIdOrNull(row, *selectorColumns)
                // A row with no usable id gives null, which is not among the selector ids, so it
                // fails as well.
                require(rowId in selector.ids) {
                    "Master data row exceeds selector table=${table.tableName} column=${selector.column.databaseColumnName} raw=${JSON.toJSONString(row)}"
                }
            }
        }
    }

    fun parseSelectorIds(values: Iterable<Any?>, table: String): Set<Long> {
        // Each value is wrapped in a one-entry map so exactIdOrNull can parse it. Duplicates
        // collapse into one id and first-seen order is kept.
        return values.mapTo(linkedSetOf()) { rawValue ->
            requireNotNull(exactIdOrNull(mapOf("selectorId" to rawValue), "selectorId")) {
                "Invalid master data row selector id table=$table value=$rawValue"
            }
        }.also { ids ->
            require(ids.isNotEmpty()) { "主数据实体选择器不能为空 table=$table" }
        }
    }

    // Unparseable ids are treated as missing rather than failing the caller.
    private fun exactIdOrNull(row: Map<String, *>, vararg keys: String): Long? {
        return try {
            MasterDataRowValues.long(row, *keys)?.takeIf { it > 0L }
        } catch (e: IllegalArgumentException) {
            null
        }
    }

}
