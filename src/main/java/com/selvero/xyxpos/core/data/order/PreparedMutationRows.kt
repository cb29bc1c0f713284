/*
 * Plans row writes against a SQLite schema as SQL statements plus MutationRowGuard entries,
 * without running the statements. Each planning method gets the table's columns, primary key and
 * unique indexes through table(). It reads the current row as a fingerprint built with quote(),
 * records a guard pairing that starting fingerprint with the one expected after the plan, and adds
 * a statement only when the row would change. plannedRows and guards carry state between calls, so
 * later calls see earlier planned results. build() fills in the unique-index guards and should
 * follow all planning calls.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal
import java.util.WeakHashMap

class PreparedMutationRows(private val port: MutationSqlPort) {
    /**
     * Columns are in table_info order and keys are ordered by primary-key position; unique holds
     * each unique index's column list except one identical to keys.
     */
    private data class Table(
        val columns: List<String>,
        val keys: List<String>,
        val unique: List<List<String>>
    )
    /**
     * Per-instance schema memo, filled even when the port has no schemaIdentity.
     */
    private val tables = linkedMapOf<String, Table>()
    private val statements = mutableListOf<String>()
    private val guards = linkedMapOf<String, MutationRowGuard>()
    /**
     * Keyed by table name and the where() text of the primary key; a null value marks a row
     * planned for deletion.
     */
    private val plannedRows = linkedMapOf<Pair<String, String>, Map<String, Any?>?>()
    /**
     * Keyed by the unique lookup query, holding the table and unique values so build() can compute
     * that guard's final fingerprint.
     */
    private val uniqueChecks = linkedMapOf<String, Pair<String, Map<String, Any?>>>()
    companion object {
        private val schemaLock = Any()
        /**
         * Shared across instances per port.schemaIdentity; weak keys let entries go with their
         * identity, and every access holds schemaLock.
         */
        private val schemas = WeakHashMap<Any, MutableMap<String, Table>>()
    }
    private fun table(name: String): Table = tables.getOrPut(name) {
        val identity = port.schemaIdentity
        // With a null identity nothing is shared, so each new instance reads the schema again.
        val cached = identity?.let { synchronized(schemaLock) { schemas[it]?.get(name) } }
        cached ?: run {
            val info = MutationTableInfo.read(port, name)
            require(info.isNotEmpty())
            // 按 PRIMARY KEY 位置排序。
            val keys = info.filter { (it[5]?.toIntOrNull() ?: 0) > 0 }.sortedBy { it[5]!!.toInt() }.map { requireNotNull(it[1]) }
            require(keys.isNotEmpty())
            // In index_list rows, field 1 is the index name and field 2 is the unique flag; in
            // index_info rows, field 2 is the column name.
            val databaseList = port.query("PRAGMA index_list(${identifier(name)})")
            val unique = databaseList.filter { it[2] == "1" }
                .map { index -> port.query("PRAGMA index_info(${identifier(requireNotNull(index[1]))})").map { requireNotNull(it[2]) } }
                .filter { it != keys }
            Table(info.map { requireNotNull(it[1]) }, keys, unique)
                .also { schema -> identity?.let { synchronized(schemaLock) { schemas.getOrPut(it) { linkedMapOf() }[name] = schema } } }
        }
    }

    fun put(
        tableName: String,
        values: Map<String, Any?>,
        expectedCurrent: Map<String, Any?>? = null
    ) {
        val table = table(tableName)
        // values must name every column exactly, so the fingerprint, INSERT and UPDATE cover the
        // whole row.
        require(values.keys == table.columns.toSet()) { "PREPARED_COLUMNS_MISMATCH:$tableName" }
        require(table.keys.all { values[it] != null }) { "PREPARED_PRIMARY_KEY_REQUIRED:$tableName" }
        val queryByKey = rowQuery(tableName, table, values)
        val guard = guards[queryByKey]
        // A row already guarded in this plan starts from its planned after-state rather than the
        // database, so repeated puts chain.
        val currentByKey = if (guard != null) guard.after else port.query(queryByKey).firstOrNull()?.firstOrNull()
        expectedCurrent?.let {
            require(it.keys == values.keys)
        }
        check(matchesMutationRowBaseline(port, queryByKey, currentByKey, expectedCurrent?.let { fingerprint(table, it) })) { "PREPARED_BASELINE_CHANGED:$tableName" }
        // The second part is where() text, for example "id" IS 7.
        val rowId = tableName to where(table.keys, values)
        // 检查本次计划内以及数据库中的 UNIQUE 冲突。
        table.unique.filter { uniqueKey -> uniqueKey.all { values[it] != null } }.forEach { uniqueKey ->
            check(plannedRows.none { (key, planned) -> key.first == tableName && key != rowId && planned != null && uniqueKey.all { column -> literal(planned[column]) == literal(values[column]) } }) { "PREPARED_UNIQUE_CONFLICT:$tableName" }
            val queryByUnique = "SELECT ${table.columns.joinToString(" || ',' || ") { "quote(${identifier(it)})" }} FROM ${identifier(tableName)} WHERE ${where(uniqueKey, values)}"
            val currentByUnique = port.query(queryByUnique).firstOrNull()?.firstOrNull()
            // 其他行若占用同一 UNIQUE 值，只有在该行已计划删除时才允许。
            port.query("SELECT ${table.keys.joinToString(" || ' AND ' || ") { literal("${identifier(it)} IS ") + " || quote(${identifier(it)})" }} FROM ${identifier(tableName)} WHERE ${where(uniqueKey, values)} AND NOT (${where(table.keys, values)})").forEach { row ->
                val owner = tableName to requireNotNull(row.single())
                check(owner in plannedRows && plannedRows[owner] == null) { "PREPARED_UNIQUE_CONFLICT:$tableName" }
            }
            // The first sight records the unchanged database fingerprint; build() later replaces
            // after.
            guards.getOrPut(queryByUnique) { MutationRowGuard(queryByUnique, currentByUnique, currentByUnique) }
            uniqueChecks[queryByUnique] = tableName to uniqueKey.associateWith { values[it] }
        }
        val after = fingerprint(table, values)
        plannedRows[rowId] = values.toMap()
        // The earliest before is kept, so the guard spans the whole plan.
        guards[queryByKey] = MutationRowGuard(queryByKey, if (guard != null) guard.before else currentByKey, after)
        if (currentByKey == after) return
        statements += if (currentByKey == null) {
            // The fingerprint is comma-joined literals, so it doubles as the VALUES list.
            val columnList = table.columns.joinToString(",", transform = { name -> this.identifier(name) })
            "INSERT INTO ${identifier(tableName)} ($columnList) VALUES ($after)"
        } else {
            "UPDATE ${identifier(tableName)} SET ${table.columns.joinToString(",") { "${identifier(it)}=${literal(values[it])}" }} WHERE ${where(table.keys, values)}"
        }
    }

    fun delete(name: String, key: Map<String, Any?>) {
        val table = table(name)
        require(key.keys == table.keys.toSet())
        val rowQuery = rowQuery(name, table, key)
        val guard = guards[rowQuery]
        // A row planned earlier is judged by its planned state; the guard's null after expects the
        // row to be absent.
        val before = if (guard != null) guard.after else port.query(rowQuery).firstOrNull()?.firstOrNull()
        guards[rowQuery] = MutationRowGuard(rowQuery, if (guard != null) guard.before else before, null)
        plannedRows[name to where(table.keys, key)] = null
        // plannedRows marks the deletion even when no row exists, so a later put may take over
        // that row's unique values.
        if (before != null) statements += "DELETE FROM ${identifier(name)} WHERE ${where(table.keys, key)}"
    }

    /** 把行标记为已删除（tombstone），不物理删除。 */
    fun markDeleted(name: String, key: Map<String, Any?>, deletedAt: Long = System.currentTimeMillis()) {
        val table = table(name)
        require(key.keys == table.keys.toSet() && deletedAt > 0L)
        require("is_deleted" in table.columns && "deleted_at" in table.columns)
        val query = rowQuery(name, table, key)
        // Unlike put, any row already in the plan is rejected.
        check(query !in guards) { "PREPARED_DUPLICATE_DELETION:$name" }
        // A missing row plans nothing and adds no guard.
        val before = port.query(query).firstOrNull()?.firstOrNull() ?: return
        // 已删除的行保留原有的 deleted_at。
        val after = table.columns.joinToString(" || ',' || ") { column ->
            when (column) {
                "is_deleted" -> "quote(1)"
                "deleted_at" -> "quote(CASE WHEN is_deleted = 1 THEN deleted_at ELSE $deletedAt END)"
                else -> "quote(${identifier(column)})"
            }
        }
        // The database computes the expected fingerprint, so a row with is_deleted=1 and
        // deleted_at=500 stays at 500.
        val expected = port.query("SELECT $after FROM ${identifier(name)} WHERE ${where(table.keys, key)}").single().single()
        guards[query] = MutationRowGuard(query, before, expected)
        // The is_deleted=0 condition leaves an already tombstoned row untouched, matching that
        // expected fingerprint.
        statements += "UPDATE ${identifier(name)} SET is_deleted=1, deleted_at=$deletedAt WHERE ${where(table.keys, key)} AND is_deleted=0"
    }

    fun build(): MutationSqlPlan {
        uniqueChecks.forEach { (query, owner) ->
            val (table, key) = owner
            // UNIQUE 守卫的最终指纹取计划中唯一匹配的行；没有或有多条时为 null。
            val planned = plannedRows.entries.filter { (rowKey, values) -> rowKey.first == table && values != null && key.all { (column, value) -> literal(values[column]) == literal(value) } }.singleOrNull()?.value
            // this.table is needed because the destructured local named table shadows the method.
            val after = planned?.let { fingerprint(this.table(table), it) }
            val guard = guards.getValue(query)
            guards[query] = guard.copy(after = after)
        }
        // Both lists are copied, so later calls do not alter a returned plan.
        return MutationSqlPlan(statements.toList(), guards.values.toList())
    }

    /** UPDATE exactly one row identified by its primary key. */
    fun updateFields(name: String, key: Map<String, Any?>, changes: Map<String, Any?>) {
        val table = table(name)
        require(key.keys == table.keys.toSet() && changes.isNotEmpty())
        require(changes.keys.all { it in table.columns && it !in table.keys })
        // Unique columns cannot change here, so no unique guards are needed.
        require(table.unique.all { unique -> unique.none { it in changes } })
        val query = rowQuery(name, table, key)
        check(query !in guards) { "PREPARED_ROW_ALREADY_PLANNED:$name" }
        // Throws when no row matches the key.
        val before = port.query(query).singleOrNull()?.single() ?: throw IllegalArgumentException("PREPARED_ROW_MISSING:$name")
        val after = table.columns.joinToString(" || ',' || ") { column ->
            "quote(${if (column in changes) literal(changes[column]) else identifier(column)})"
        }
        // The database applies the literal changes, for example qty=3 on 7,'tea',2 gives
        // 7,'tea',3.
        val expected = port.query("SELECT $after FROM ${identifier(name)} WHERE ${where(table.keys, key)}").single().single()
        guards[query] = MutationRowGuard(query, before, expected)
        // Only the changed columns are written, and nothing is written when the values already
        // match.
        if (before != expected) statements += "UPDATE ${identifier(name)} SET ${changes.entries.joinToString(",") { (column, value) -> "${identifier(column)}=${literal(value)}" }} WHERE ${where(table.keys, key)}"
    }
    /**
     * The query returns one text column: the row's fingerprint in quote() form.
     */
    private fun rowQuery(name: String, table: Table, values: Map<String, Any?>) = "SELECT ${table.columns.joinToString(" || ',' || ") { "quote(${identifier(it)})" }} FROM ${identifier(name)} WHERE ${where(table.keys, values)}"
    /**
     * IS rather than = lets NULL values match.
     */
    private fun where(keys: List<String>, values: Map<String, Any?>) = keys.joinToString(" AND ") { "${identifier(it)} IS ${literal(values[it])}" }
    private fun fingerprint(table: Table, values: Map<String, Any?>) = table.columns.joinToString(",") { literal(values[it]) }
    /**
     * Doubles embedded quotes, so a"b becomes "a""b".
     */
    internal fun identifier(value: String) = "\"" + value.replace("\"", "\"\"") + "\""
    /**
     * The output mirrors SQLite quote() for integers and text, so fingerprints built here compare
     * with those the database returns.
     */
    private fun literal(value: Any?): String = when (value) {
        null -> "NULL"; is Boolean -> if (value) "1" else "0"
        is Byte, is Short, is Int, is Long -> value.toString()
        is BigDecimal -> literal(value.stripTrailingZeros().toPlainString())
        is String -> {
            // SQL 字符串字面量不能包含 NUL 字符。
            require(value.none { it == '\u0000' }) { "PREPARED_STRING_CONTAINS_NUL" }
            "'" + value.replace("'", "''") + "'"
        }
        else -> error("PREPARED_UNSUPPORTED_VALUE:${value::class.java.name}")
    }
}
