/*
 * Checks a mutation plan's row guards against the rows now in the database, and runs the plan's
 * statements only when that state allows it. Each guard holds a subquery and encoded before/after
 * rows. readCurrent reads all subqueries in batches, and each check pairs guard i with result i,
 * so result order must follow guard order. Row comparison goes through matchesMutationRowBaseline,
 * which skips some columns per table, plus an optional inbox-progress rule and the desk echo
 * policy. apply executes nothing when every guard already matches its target, and any conflict
 * throws IllegalStateException listing every guard.
 */
package com.selvero.xyxpos.core.data.order

class MutationSqlJournal(private val sql: MutationSqlPort) {
    // 校验候选行的店铺列都等于当前店铺；没有店铺列的表不校验。
    fun requireShopScope(plan: MutationSqlPlan, shopId: Long) {
        require(shopId > 0L)
        // The table name is the text between " FROM " and " WHERE ". For example `SELECT x FROM
        // "order_info" WHERE id=1` yields `"order_info"`. Grouping by table means the columns are
        // read once per table.
        plan.guards.groupBy { it.query.substringAfter(" FROM ").substringBefore(" WHERE ") }.forEach { (tableName, guards) ->
            val columns = MutationTableInfo.columns(sql, tableName.removeSurrounding("\""))
            // The first table column whose name is in the set is used, so the table's column order
            // decides which one wins.
            val shopIndex = columns.indexOfFirst { it in SHOP_COLUMN_NAMES }
            if (shopIndex < 0) return@forEach
            guards.forEach { guard ->
                (listOfNotNull(guard.before, guard.after)).forEach { encoded ->
                    val row = MutationRowValues.decode(sql, encoded)
                    require(row.size == columns.size) { "候选业务字段数量与正式表结构不一致 table=$tableName" }
                    // A null or non-numeric shop value fails toLongOrNull and is rejected, as is
                    // another shop's id.
                    if (row[shopIndex]?.toLongOrNull() != shopId)
                        throw IllegalArgumentException("候选业务包含缺少店铺或跨店的行")
                }
            }
        }
    }

    /**
     * Strict check: each current row must match its before row, with no inbox-progress allowance.
     */
    fun requireOriginalBaseline(plan: MutationSqlPlan) {
        val current = readCurrent(plan)
        plan.guards.indices.forEach { index ->
            if (!equivalent(plan.guards[index], current[index], plan.guards[index].before)) {
                error(describeBaselineConflict(plan, current))
            }
        }
    }

    /**
     * Passes when every guard already matches its target. At the first guard that does not, the
     * whole plan must instead be at its before state, with no unexpected occupancy. This is the
     * same gate apply runs before executing.
     */
    fun requireApplicableBaseline(plan: MutationSqlPlan) {
        val current = readCurrent(plan)
        plan.guards.indices.forEach { index ->
            if (!matchesTarget(plan.guards[index], current[index])) {
                if (MutationDeskEchoPolicy.hasUnexpectedOccupancy(plan.guards, sql)) {
                    error(describeBaselineConflict(plan, current))
                }
                plan.guards.indices.forEach { fallback ->
                    val guard = plan.guards[fallback]
                    if (!equivalent(guard, current[fallback], guard.before, allowInboxProgress = true) &&
                        !MutationDeskEchoPolicy.matches(guard, current[fallback], sql)
                    ) error(describeBaselineConflict(plan, current))
                }
                // One fallback check covers all guards, so the outer loop stops here.
                return
            }
        }
    }

    /**
     * An empty guard list yields true.
     */
    fun isApplied(plan: MutationSqlPlan): Boolean {
        val current = readCurrent(plan)
        return plan.guards.indices.all { index -> matchesTarget(plan.guards[index], current[index]) }
    }

    fun apply(plan: MutationSqlPlan) {
        val current = readCurrent(plan)
        plan.guards.indices.forEach { index ->
            if (!matchesTarget(plan.guards[index], current[index])) {
                if (MutationDeskEchoPolicy.hasUnexpectedOccupancy(plan.guards, sql)) {
                    error(describeBaselineConflict(plan, current))
                }
                plan.guards.indices.forEach { fallback ->
                    val guard = plan.guards[fallback]
                    if (!equivalent(guard, current[fallback], guard.before, allowInboxProgress = true) &&
                        !MutationDeskEchoPolicy.matches(guard, current[fallback], sql)
                    ) error(describeBaselineConflict(plan, current))
                }
                // These are indices of guards whose current row the closed-desk policy accepts.
                // The statements that policy names for them are left out below.
                val closedDeskGuards = plan.guards.indices.filter { index ->
                    MutationClosedDeskRecordPolicy.matches(plan.guards[index], current[index], sql)
                }
                val protectedUpdates = closedDeskGuards
                    .flatMap { MutationClosedDeskRecordPolicy.updatesToPreserve(plan.guards[it], plan.statements) }
                    .toSet()
                // Statements run one by one in plan order. filterNot against a set drops every
                // copy of an equal statement string.
                plan.statements.filterNot { it in protectedUpdates }.forEach(sql::execute)
                return
            }
        }
    }

    /**
     * The target is the after row, allowing inbox progress, or a desk echo match with the flag
     * false.
     */
    private fun matchesTarget(guard: MutationRowGuard, current: String?): Boolean =
        equivalent(guard, current, guard.after, allowInboxProgress = true) ||
            MutationDeskEchoPolicy.matches(guard, current, sql, false)

    // 每批最多 128 个子查询，合并成一条 SELECT 读取当前行。
    private fun readCurrent(plan: MutationSqlPlan): List<String?> =
        plan.guards.chunked(128).flatMap { chunk ->
            val values = sql.query("SELECT " + chunk.joinToString(",") { "(${it.query})" }).single()
            // Each chunk's SELECT must return exactly one row, one column per subquery; single()
            // throws otherwise. For example, 300 guards give chunks of 128, 128 and 44, and the
            // results are concatenated in guard order.
            check(values.size == chunk.size) { "业务基线批量读取字段数量错误" }
            values
        }

    private fun equivalent(
        guard: MutationRowGuard,
        current: String?,
        expected: String?,
        allowInboxProgress: Boolean = false,
    ): Boolean {
        if (matchesMutationRowBaseline(sql, guard.query, current, expected)) return true
        // Inbox progress is considered only when the caller allows it.
        return allowInboxProgress && matchesOrderInboxProgress(guard, current, expected)
    }

    private fun matchesOrderInboxProgress(
        guard: MutationRowGuard,
        current: String?,
        expected: String?,
    ): Boolean {
        val before = guard.before
        val after = guard.after
        // Applies only to sync_inbox_event guards where current, expected, before and after are
        // all present.
        if (!guard.query.contains(" FROM \"sync_inbox_event\" WHERE ") ||
            current == null ||
            expected == null ||
            before == null ||
            after == null
        ) return false
        val columns = MutationTableInfo.columns(sql, "sync_inbox_event")
        val beforeRow = MutationRowValues.decode(sql, before)
        val afterRow = MutationRowValues.decode(sql, after)
        val currentRow = MutationRowValues.decode(sql, current)
        // A row width that differs from the table's columns counts as no match.
        if (listOf(beforeRow, afterRow, currentRow).any { it.size != columns.size }) return false
        fun value(row: List<String?>, column: String): String? =
            columns.indexOf(column).takeIf { it >= 0 }?.let(row::get)
        // 只接受 ORDER_SYNC_TASK 事件从 RECEIVED 推进到 PROCESSED 的变化。
        if (value(beforeRow, "event_type") != "ORDER_SYNC_TASK" ||
            value(beforeRow, "state") != "RECEIVED" ||
            value(afterRow, "state") != "PROCESSED" ||
            value(beforeRow, "processed_at") != null ||
            value(afterRow, "processed_at") == null ||
            value(afterRow, "last_error") != null
        ) return false
        // Against before, current may be RECEIVED or FAILED with no processed_at. Against after,
        // it must be PROCESSED with processed_at set. Any other expected value allows only
        // PROCESSED, with no processed_at check.
        val allowedCurrentStates = if (expected == before) {
            setOf("RECEIVED", "FAILED")
        } else {
            setOf("PROCESSED")
        }
        if (value(currentRow, "state") !in allowedCurrentStates) return false
        if (expected == before && value(currentRow, "processed_at") != null) return false
        if (expected == after && value(currentRow, "processed_at") == null) return false
        val allowedChangedColumns = setOf("state", "received_at", "processed_at", "last_error")
        // Every column outside the four allowed ones must be identical in before, after and
        // current.
        return columns.indices.all { index ->
            columns[index] in allowedChangedColumns ||
                (beforeRow[index] == afterRow[index] && beforeRow[index] == currentRow[index])
        }
    }

    private fun describeBaselineConflict(plan: MutationSqlPlan, current: List<String?>): String {
        // Each guard contributes its query, before, after and current values.
        val details = plan.guards.indices.joinToString("\n") { index ->
            "query=${plan.guards[index].query}\n" +
                "before=${plan.guards[index].before}\n" +
                "after=${plan.guards[index].after}\n" +
                "current=${current[index]}"
        }
        return "待确认业务的本地基线已变化，禁止覆盖并发数据\n$details"
    }

    private companion object {
        val SHOP_COLUMN_NAMES = setOf("deptId", "dept_id", "shopId", "shop_id")
    }
}

// 两行除各表的忽略列外全部相同即视为与基线一致。
fun matchesMutationRowBaseline(
    sql: MutationSqlPort,
    query: String,
    current: String?,
    expected: String?,
): Boolean {
    // Equal strings match, including both null.
    if (current == expected) return true
    if (current == null || expected == null) return false
    // Only order_info and desk_record get column-wise comparison. Rows from other tables must be
    // equal strings.
    val (tableName, ignoredColumns) = when {
        query.contains(" FROM \"order_info\" WHERE ") -> "order_info" to setOf("reported")
        query.contains(" FROM \"desk_record\" WHERE ") -> "desk_record" to setOf("updateBy", "updateTime")
        else -> return false
    }
    val columns = MutationTableInfo.columns(sql, tableName)
    val currentRow = MutationRowValues.decode(sql, current)
    val expectedRow = MutationRowValues.decode(sql, expected)
    // A width mismatch with the table's columns counts as no match.
    if (currentRow.size != columns.size || expectedRow.size != columns.size) return false
    return columns.indices.all { index ->
        columns[index] in ignoredColumns || currentRow[index] == expectedRow[index]
    }
}
