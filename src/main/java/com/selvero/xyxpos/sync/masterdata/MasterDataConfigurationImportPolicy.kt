/*
 * Removes invalid rows from incoming configuration table snapshots and, when any row is rejected,
 * fills the gap from local data so the previous local version of that record survives. prepare
 * runs one validation pass and collects failures per table. Only if something failed does it read
 * local data, build a keep-list of ids, widen it through referenced tables, and merge kept local
 * rows back in. Every step matches rows by the identity from id.
 */
package com.selvero.xyxpos.sync.masterdata

import java.util.concurrent.CancellationException

internal object MasterDataConfigurationImportPolicy {
    /**
     * Only these tables are validated and backfilled; snapshots of any other table pass through
     * prepare unchanged.
     */
    val tables = setOf(
        "employee_user", "desk_area", "desk_model", "desk_info", "shop_info", "shop_note",
        "shop_payee_bill", "shop_stall", "pay_channel", "shop_pay_channel", "mem_recharge_setting",
        "shop_scan_config", "shop_erase_config", "shop_additional_fee", "shop_tax_fee",
        "shop_service_fee", "shop_cash_denomination",
    )

    /**
     * readLocal runs at most once, and only after a failure; failed runs once per rejected row.
     */
    fun prepare(
        incoming: List<MasterDataTableSnapshot>,
        readLocal: () -> List<MasterDataTableSnapshot>,
        validate: (String, Map<String, Any?>) -> Unit,
        failed: (String, Map<String, Any?>, Exception) -> Unit,
    ): List<MasterDataTableSnapshot> {
        val failures = linkedMapOf<String, MutableList<Map<String, Any?>>>()
        val validated = incoming.map { table ->
            if (table.tableName !in tables) return@map table
            // Identities are counted across the whole table first, so a repeated id rejects every
            // row carrying it: with ids 4, 4, 5, both rows with 4 fail and 5 continues to
            // validation.
            val identityCounts = table.rows.mapNotNull { id(table.tableName, it) }.groupingBy { it }.eachCount()
            val duplicates = identityCounts.filterValues { it > 1 }.keys
            table.copy(rows = table.rows.filter { row ->
                try {
                    val rowId = requireNotNull(id(table.tableName, row)) {
                        "Invalid master configuration identity table=${table.tableName}"
                    }
                    require(rowId !in duplicates) {
                        "Duplicate master configuration identity table=${table.tableName} id=$rowId"
                    }
                    validate(table.tableName, row)
                    true
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    failures.getOrPut(table.tableName) { mutableListOf() }.add(row)
                    failed(table.tableName, row, error)
                    false
                }
            })
        }
        if (failures.isEmpty()) return validated

        val local = readLocal().associateBy { it.tableName }
        // The keep-list starts with the identities of the rejected rows; a row rejected for
        // lacking an identity adds nothing here.
        val allowed = failures.mapValues { (tableName, rows) -> rows.mapNotNull { id(tableName, it) }.toMutableSet() }
            .toMutableMap()
        failures.forEach { (tableName, rows) ->
            // A failed row without identity cannot be matched, so keep the local rows in scope that the validated data lacks
            if (rows.any { id(tableName, it) == null }) {
                val validatedIds = validated.filter { it.tableName == tableName }
                    .flatMap { it.rows }
                    .mapNotNull { id(tableName, it) }
                    .toSet()
                // single throws unless exactly one incoming snapshot has this name.
                val selector = incoming.single { it.tableName == tableName }.rowSelector
                allowed.getValue(tableName).addAll(
                    (local[tableName]?.rows ?: emptyList())
                        .filter { withinScope(tableName, it, selector) }
                        .mapNotNull { id(tableName, it) }
                        .filterNot(validatedIds::contains),
                )
            }
        }

        // Kept local rows also keep the rows they reference
        val dependencies = mapOf(
            "desk_info" to mapOf("areaId" to "desk_area", "modelId" to "desk_model"),
            "shop_pay_channel" to mapOf("channelId" to "pay_channel"),
        )
        // Kept desk_info and shop_pay_channel rows pull in the rows they reference, e.g. a kept
        // local desk_info with areaId 3 adds 3 to desk_area. Referenced tables are never sources
        // themselves, so map order does not matter.
        dependencies.forEach { (tableName, columns) ->
            (local[tableName]?.rows ?: emptyList())
                .filter { row -> id(tableName, row) in (allowed[tableName] ?: emptySet()) }
                .forEach { row ->
                    columns.forEach { (column, referenceTable) ->
                        readable(row, column)?.let {
                            allowed.getOrPut(referenceTable) { linkedSetOf() }.add(it)
                        }
                    }
                }
        }

        // Incoming copies of a duplicated id were all dropped, so a local row with that id can
        // take their place.
        return validated.map { table ->
            val incomingIds = table.rows.mapNotNull { id(table.tableName, it) }.toSet()
            table.copy(rows = table.rows + (local[table.tableName]?.rows ?: emptyList())
                .filter { row -> id(table.tableName, row) in (allowed[table.tableName] ?: emptySet()) }
                .filter { row -> id(table.tableName, row) !in incomingIds }
                .filter { row -> withinScope(table.tableName, row, table.rowSelector) })
        }
    }

    /**
     * employee_user is keyed by userId or user_id; every other table is keyed by id.
     */
    private fun id(table: String, row: Map<String, Any?>): Long? = if (table == "employee_user") {
        readable(row, "userId", "user_id")
    } else {
        readable(row, "id")
    }

    /**
     * Null, zero, negative or unparsable values all mean no identity, so callers get null instead
     * of an exception.
     */
    private fun readable(row: Map<String, Any?>, vararg keys: String): Long? = try {
        MasterDataRowValues.long(row, *keys)?.takeIf { it > 0L }
    } catch (error: IllegalArgumentException) {
        null
    }

    /**
     * A null selector puts every row in scope; otherwise the selected column's value, read under
     * the same positivity rule, must be in selector.ids.
     */
    private fun withinScope(
        tableName: String,
        row: Map<String, Any?>,
        selector: MasterDataRowSelector?,
    ): Boolean = selector == null || when (selector.column) {
        MasterDataRowSelectorColumn.ID,
        MasterDataRowSelectorColumn.USER_ID -> id(tableName, row)
        MasterDataRowSelectorColumn.GOODS_ID -> readable(row, "goodsId", "goods_id")
        MasterDataRowSelectorColumn.PACKAGE_ID -> readable(row, "packageId", "package_id")
    } in selector.ids
}
