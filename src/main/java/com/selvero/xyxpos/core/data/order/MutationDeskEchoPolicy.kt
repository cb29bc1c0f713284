/*
 * Checks whether desk_info and desk_record row guards agree with what the database now holds. Each
 * guard carries a query and encoded before and after row values. These values are decoded with
 * MutationRowValues and paired by position with the column names from MutationTableInfo.
 * hasUnexpectedOccupancy reports a desk set to EMPTY that still has live records the guards do not
 * account for. matches decides whether an observed row is an acceptable echo of a guard's
 * confirmed after-image.
 */
package com.selvero.xyxpos.core.data.order

object MutationDeskEchoPolicy {

    /**
     * Maps columns to the guard's after-image values when its query targets this table and the
     * value count equals the column count; otherwise returns null, so a misaligned row is skipped
     * rather than paired wrongly.
     */
    private fun hasUnexpectedOccupancyFields(
        sql: MutationSqlPort,
        guard: MutationRowGuard,
        table: String
    ): Map<String, String?>? {
        if (!guard.query.contains(" FROM \"$table\" WHERE ")) return null
        val afterValue = guard.after ?: return null
        val fields = MutationTableInfo.columns(sql, table)
        val after = MutationRowValues.decode(sql, afterValue)
        if (after.size != fields.size) return null
        return fields.zip(after).toMap()
    }

    fun hasUnexpectedOccupancy(guards: List<MutationRowGuard>, sql: MutationSqlPort): Boolean {
        // Every desk_record after-image in the batch counts as an expected occupant, so records
        // written by these same guards are not reported.
        val openedRecords = guards.mapNotNull {
            hasUnexpectedOccupancyFields(sql, it, "desk_record")
        }
        return guards.any { guard ->
            val table = hasUnexpectedOccupancyFields(sql, guard, "desk_info") ?: return@any false
            // Only desks whose after-image is EMPTY can be contradicted by live records.
            if (table["useStatus"] != "EMPTY") return@any false
            // A missing or non-numeric id, or a missing or non-positive deptId, is reported as
            // unexpected occupancy instead of being skipped.
            val deskId = table["id"]?.toLongOrNull() ?: return@any true
            val deptId = table["deptId"]?.toLongOrNull()?.takeIf { it > 0 } ?: return@any true
            // For example, with desk 5 in dept 2 and a batch after-image for record 9, expected is
            // {"9"}; live record 9 passes and record 10 makes the result true.
            val expected = openedRecords.filter {
                it["deskId"] == deskId.toString() && it["deptId"] == deptId.toString()
            }
                .mapNotNull { it["id"] }
                .toSet()
            // Any live, undeleted record in an active flow status whose id is not expected marks
            // the desk as occupied.
            sql.query(
                "SELECT id FROM desk_record WHERE deskId=$deskId AND deptId=$deptId " +
                    "AND is_deleted=0 AND deskFlowStatus IN ('USING','DINING','TO_BE_CLEANED')"
            ).any { row -> row.firstOrNull() !in expected }
        }
    }

    fun matches(
        guard: MutationRowGuard,
        current: String?,
        sql: MutationSqlPort,
        allowOriginalFields: Boolean = true
    ): Boolean {
        // A match under the closed-record policy wins before any of the checks below.
        if (MutationClosedDeskRecordPolicy.matches(guard, current, sql)) return true
        val table = when {
            guard.query.contains(" FROM \"desk_info\" WHERE ") -> "desk_info"
            guard.query.contains(" FROM \"desk_record\" WHERE ") -> "desk_record"
            else -> return false
        }
        val originalValue = guard.before ?: return false
        val confirmedValue = guard.after ?: return false
        val observedValue = current ?: return false
        // A guard whose before and after are identical has no change to echo, so it never matches.
        if (originalValue == confirmedValue) return false
        val columns = MutationTableInfo.columns(sql, table)
        val original = matchesFields(sql, columns, originalValue) ?: return false
        val confirmed = matchesFields(sql, columns, confirmedValue) ?: return false
        val observed = matchesFields(sql, columns, observedValue) ?: return false

        // desk_info must equal the confirmed image in every column.
        if (table == "desk_info") return observed == confirmed
        // No columns means all three images decoded to empty lists, which counts as a match.
        if (columns.isEmpty()) return true

        val ignored = setOf("updateBy", "updateTime")
        // The first differing column outside updateBy and updateTime decides the result; if no
        // such column differs, the row matches.
        columns.filterNot { it in ignored }.forEach { column ->
            if (observed[column] == confirmed[column]) return@forEach
            // A difference is tolerated only when both confirmed and observed are closed, with
            // flow status EMPTY and a non-blank closeTime.
            if (confirmed["deskFlowStatus"] != "EMPTY" || observed["deskFlowStatus"] != "EMPTY") return false
            if (confirmed["closeTime"].isNullOrBlank() || observed["closeTime"].isNullOrBlank()) return false
            // Once a closed record differs, every column must pass its own rule.
            return columns.all { field ->
                when (field) {
                    "status" -> observed[field] == "0" ||
                        observed[field] == confirmed[field]
                    "closeTime", "updateTime", "updateBy" -> true
                    "id", "deptId", "deskId" -> observed[field] == confirmed[field] &&
                        confirmed[field] == original[field]
                    else -> observed[field] == confirmed[field] ||
                        (allowOriginalFields && observed[field] == original[field])
                }
            }
        }
        return true
    }

    /**
     * Decodes encoded and pairs the values by position with columns; returns null when the counts
     * differ.
     */
    private fun matchesFields(
        sql: MutationSqlPort,
        columns: List<String>,
        encoded: String
    ): Map<String, String?>? {
        val values = MutationRowValues.decode(sql, encoded)
        return if (values.size == columns.size) columns.zip(values).toMap() else null
    }
}
