package com.selvero.xyxpos.core.data.order

import java.util.WeakHashMap

internal object MutationTableInfo {
    private val lock = Any()
    private val tables = WeakHashMap<Any, MutableMap<String, List<List<String?>>>>()

    fun read(sql: MutationSqlPort, table: String): List<List<String?>> {
        val identity = sql.schemaIdentity
        if (identity != null) synchronized(lock) { tables[identity]?.get(table)?.let { return it } }
        // Doubles embedded quotes and wraps the name, so a"b becomes "a""b".
        val quoted = "\"${table.replace("\"", "\"\"")}\""
        val info = sql.query("PRAGMA table_info($quoted)")
        // Index 1 of each row is the column name. An unknown table returns no rows and fails here.
        require(info.isNotEmpty() && info.all { it.size >= 6 && it[1] != null }) { "业务计划缺少表结构 table=$table" }
        if (identity != null) synchronized(lock) { tables.getOrPut(identity) { linkedMapOf() }[table] = info }
        return info
    }

    fun columns(sql: MutationSqlPort, table: String): List<String> = read(sql, table).map { requireNotNull(it[1]) }
}
