/*
 * Describes which master-data tables, cache tasks and row subsets one distribution should carry,
 * and checks that shape on every construction, so scopes built by mergedWith are checked too.
 * mergedWith unions two scopes and widens a table's selector to the whole table when the two sides
 * disagree. covers answers whether one scope already includes everything another asks for.
 */
package com.selvero.xyxpos.sync.masterdata

data class MasterDataDistributionScope(
    val tableNames: Set<String>,
    val cacheTaskNames: Set<String> = emptySet(),
    val rowSelectors: Map<String, MasterDataRowSelector> = emptyMap()
) {
    init {
        require(tableNames.isNotEmpty()) { "主数据表快照作用域不能为空" }
        require(tableNames.all { it.isNotBlank() }) { "主数据表快照包含空表名" }
        require(cacheTaskNames.all { it.isNotBlank() }) { "主数据缓存任务包含空名称" }
        // Any non-empty cacheTaskNames requires core_key_value among the tables. The rule below
        // forbids a selector on that table, so cache trimming always ships it whole.
        require(cacheTaskNames.isEmpty() || "core_key_value" in tableNames) {
            "裁剪主数据缓存时必须显式包含 core_key_value"
        }
        require(rowSelectors.keys.all { it in tableNames }) {
            "主数据实体选择器包含作用域外表: ${rowSelectors.keys - tableNames}"
        }
        require("core_key_value" !in rowSelectors.keys) {
            "主数据缓存必须按任务裁剪，不能使用实体选择器"
        }
    }

    fun mergedWith(other: MasterDataDistributionScope): MasterDataDistributionScope {
        val mergedTables = tableNames + other.tableNames
        // A table taken whole by either side stays whole; selectors on different columns fall back to the whole table.
        val mergedSelectors = buildMap {
            mergedTables.forEach { table ->
                val own = rowSelectors[table].takeIf { table in tableNames }
                val incoming = other.rowSelectors[table].takeIf { table in other.tableNames }
                // A side that lists the table without a selector makes it whole. Same-column
                // selectors combine through MasterDataRowSelector.mergedWith, and a table listed
                // by only one side keeps that side's selector. For example, a single-goods scope
                // (ass_package_goods by GOODS_ID) merged with a single-package scope (by
                // PACKAGE_ID) gives ass_package_goods whole.
                val selector = when {
                    table in tableNames && own == null -> null
                    table in other.tableNames && incoming == null -> null
                    own != null && incoming != null && own.column == incoming.column -> own.mergedWith(incoming)
                    own != null && incoming != null -> null
                    else -> own ?: incoming
                }
                if (selector != null) put(table, selector)
            }
        }
        return MasterDataDistributionScope(
            tableNames = mergedTables,
            cacheTaskNames = cacheTaskNames + other.cacheTaskNames,
            rowSelectors = mergedSelectors
        )
    }

    fun covers(other: MasterDataDistributionScope): Boolean {
        if (!tableNames.containsAll(other.tableNames)) return false
        if (!cacheTaskNames.containsAll(other.cacheTaskNames)) return false
        // A table without a selector here covers every row of it.
        return other.tableNames.all { table ->
            val current = rowSelectors[table]
            val needed = other.rowSelectors[table]
            // A selector here covers a needed one only on the same column and with a superset of
            // ids. USER_ID {3,7} covers USER_ID {7}, but it never covers a need for the whole
            // table.
            when {
                current == null -> true
                needed == null -> false
                current.column != needed.column -> false
                else -> current.ids.containsAll(needed.ids)
            }
        }
    }
}
