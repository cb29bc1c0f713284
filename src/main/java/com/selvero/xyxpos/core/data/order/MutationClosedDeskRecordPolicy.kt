/*
 * Decides whether a desk_record row guard still holds when the row's current fingerprint shows the
 * same closed desk, then picks that row's UPDATE statements to keep. matches decodes the before,
 * after and current fingerprints into column maps and compares them, and updatesToPreserve selects
 * statements by the guard's WHERE clause.
 */
package com.selvero.xyxpos.core.data.order

internal object MutationClosedDeskRecordPolicy {
    private val closingColumns = setOf(
        "status",
        "deskFlowStatus",
        "closeTime",
        "updateBy",
        "updateTime"
    )

    fun matches(guard: MutationRowGuard, current: String?, sql: MutationSqlPort): Boolean {
        if (!guard.query.contains(" FROM \"desk_record\" WHERE ")) return false
        val before = guard.before ?: return false
        val after = guard.after ?: return false
        if (current == null || before == after) return false

        val columns = MutationTableInfo.columns(sql, "desk_record")
        // Returns null when the decoded value count differs from the column count, which makes
        // matches return false.
        fun fields(fingerprint: String): Map<String, String?>? {
            val values = MutationRowValues.decode(sql, fingerprint)
            if (values.size != columns.size) return null
            return columns.zip(values).toMap()
        }

        val beforeFields = fields(before) ?: return false
        val afterFields = fields(after) ?: return false
        val currentFields = fields(current) ?: return false
        // Before and after may differ only in closing columns, so a change to status alone passes
        // while a change to deskId fails.
        val outsideClosePatch = columns.all { column ->
            column in closingColumns || beforeFields[column] == afterFields[column]
        }
        if (!outsideClosePatch) return false
        if (afterFields["status"] != "0" || afterFields["deskFlowStatus"] != "EMPTY" ||
            afterFields["closeTime"].isNullOrBlank() ||
            currentFields["status"] != "0" || currentFields["deskFlowStatus"] != "EMPTY" ||
            currentFields["closeTime"].isNullOrBlank()
        ) {
            return false
        }

        // Requires after's id, deptId and deskId to parse as Longs greater than zero, so a value
        // of "0" or null fails.
        val identityUnchanged = listOf("id", "deptId", "deskId").all { column ->
            afterFields[column]?.toLongOrNull()?.let { it > 0 } == true
        }
        if (!identityUnchanged) return false
        // Example: with after orderId 42, a current orderId of 0 or null passes and 43 fails;
        // closeTime, updateBy and updateTime may differ freely.
        return columns.all { column ->
            when (column) {
                "orderId" -> currentFields[column] == afterFields[column] ||
                    currentFields[column] == null ||
                    currentFields[column] == "0"
                // A changed order flow status must still be a known lifecycle value.
                "orderFlowStatus" -> currentFields[column] == afterFields[column] ||
                    OrderLifecycleStatus.entries.any { it.storageValue == currentFields[column] }
                "closeTime",
                "updateBy",
                "updateTime" -> true
                else -> currentFields[column] == afterFields[column]
            }
        }
    }

    fun updatesToPreserve(guard: MutationRowGuard, statements: List<String>): List<String> {
        val filter = " WHERE " + guard.query.substringAfter(" WHERE ")
        // Keeps statements that start with the desk_record UPDATE prefix and end with the guard's
        // WHERE clause; an empty result throws IllegalStateException via error.
        return statements.filter { statement ->
            statement.startsWith("UPDATE \"desk_record\" SET ") && statement.endsWith(filter)
        }.takeIf(List<String>::isNotEmpty) ?: error("已关闭开台的计划缺少原行 UPDATE query=${guard.query} statements=$statements")
    }
}
