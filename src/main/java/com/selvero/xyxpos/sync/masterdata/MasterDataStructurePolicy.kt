/*
 * Keeps malformed rows in place beside parsed rows and checks a domain batch before it is used. A
 * table holds parsed rows in rows and unparsed ones in malformedRows, each tagged with its index
 * in the combined sequence of both lists. rawRows merges the two back into that sequence,
 * filterRows drops parsed rows by a predicate while keeping every malformed row and renumbering
 * its index, and requireValidDomain rejects a batch with any unreadable table or malformed row.
 */
package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON

internal object MasterDataStructurePolicy {
    fun rawRows(table: MasterDataTableSnapshot): List<Any> {
        if (table.malformedRows.isEmpty()) return table.rows
        val malformedByIndex = table.malformedRows.associateBy(MasterDataMalformedRow::index)
        val rowCount = table.rows.size + table.malformedRows.size
        // Indices must be unique and inside the combined range, so exactly rows.size slots remain
        // for valid.next(); otherwise an IllegalArgumentException is thrown.
        require(malformedByIndex.size == table.malformedRows.size && malformedByIndex.keys.all { it in 0 until rowCount }) {
            "主数据坏行位置失效 table=${table.tableName} raw=${JSON.toJSONString(table.malformedRows)}"
        }
        val valid = table.rows.iterator()
        // Example: two parsed rows and one malformed row at index 1 give rowCount 3 and the list
        // [rows[0], raw, rows[1]].
        return List(rowCount) { index -> malformedByIndex[index]?.raw ?: valid.next() }
    }

    fun filterRows(
        table: MasterDataTableSnapshot,
        keep: (Map<String, Any?>) -> Boolean,
    ): MasterDataTableSnapshot {
        if (table.malformedRows.isEmpty()) return table.copy(rows = table.rows.filter(keep))

        val malformedByIndex = table.malformedRows.associateBy(MasterDataMalformedRow::index)
        val valid = table.rows.iterator()
        val retainedRows = mutableListOf<Map<String, Any?>>()
        val retainedMalformedRows = mutableListOf<MasterDataMalformedRow>()
        rawRows(table).indices.forEach { index ->
            malformedByIndex[index]?.let { row ->
                retainedMalformedRows += row.copy(index = retainedRows.size + retainedMalformedRows.size)
            } ?: run {
                val row = valid.next()
                if (keep(row)) retainedRows += row
            }
        }
        return table.copy(rows = retainedRows, malformedRows = retainedMalformedRows)
    }

    fun requireValidDomain(
        domainTables: List<MasterDataTableSnapshot>,
        allTables: List<MasterDataTableSnapshot>,
    ) {
        require(domainTables.none { it.unreadableTableJson != null }) {
            "主数据业务域存在无法解码的表 raw=${domainTables.mapNotNull { it.unreadableTableJson }}"
        }
        if (domainTables.isEmpty()) return
        // Advertisement-only batches skip the malformed-row check.
        if (domainTables.all { MasterDataIsolationPolicy.domain(it.tableName) == "advertisement" }) return

        // 商品域一并校验 payload 中的 goods_inventory 表。
        val relatedTables = if (domainTables.any { MasterDataIsolationPolicy.domain(it.tableName) == "goods" }) {
            domainTables + allTables.filter { it.tableName == "goods_inventory" }
        } else {
            domainTables
        }
        val rawRows = relatedTables.distinctBy(MasterDataTableSnapshot::tableName)
            .filter { it.malformedRows.isNotEmpty() || it.unreadableTableJson != null }
            .map { table ->
                mapOf(
                    "tableName" to table.tableName,
                    "malformedRows" to table.malformedRows,
                    "rows" to this.rawRows(table),
                    "unreadableTable" to table.unreadableTableJson,
                )
            }
        require(rawRows.isEmpty()) {
            "主数据业务域存在非对象行 raw=${JSON.toJSONString(rawRows)}"
        }
    }
}
