/*
 * Removes the table and order data picked by a TableDataResetSelection for one shop from the local
 * SQLite store. It first finds order_process rows tied to selected orders or removable records and
 * deletes them with their upload tasks and links. It then deletes per-order rows across the order
 * tables, upload boundaries naming selected orders, and matching core_key_value and
 * sync_outbox_event rows. Last, it deletes removable desk_record rows and marks each unoccupied
 * desk as empty. Each read loop collects ids first and deletes only after its cursor has closed.
 */
package com.selvero.xyxpos.core.data.reset

import androidx.sqlite.db.SupportSQLiteDatabase
import com.selvero.xyxpos.core.util.CoreTimeManager
import org.json.JSONObject

internal fun resetTableData(
    db: SupportSQLiteDatabase,
    selection: TableDataResetSelection
): BusinessDataResetDatabaseResult {
    val shopId = selection.shopId
    // A set, because the LEFT JOIN yields one row per matching link, so a process with several
    // links would otherwise be collected more than once.
    val processIds = mutableSetOf<Long>()
    db.query(
        "SELECT p.id, p.order_id, p.record_id, l.order_id FROM order_process p " +
            "LEFT JOIN order_process_order_link l ON l.process_id = p.id AND l.dept_id = p.dept_id " +
            "WHERE p.dept_id = ?",
        arrayOf<Any>(shopId)
    ).use { cursor ->
        while (cursor.moveToNext()) {
            val recordId = cursor.getLong(2)
            // A process is removed if its own order is selected, its record is removable, or an
            // order linked to it is selected.
            if (
                selection.containsOrder(cursor.getLong(1)) ||
                recordId in selection.removableRecordIds ||
                selection.containsOrder(cursor.getLong(3))
            ) {
                processIds += cursor.getLong(0)
            }
        }
    }
    // Batches of 300 keep each statement at 301 bound parameters, the shop id plus the ids, well
    // under SQLite's limit on host parameters. Tasks and links go before their process rows.
    processIds.toList().chunked(300).forEach { batch ->
        val inClause = batch.joinToString(",") { "?" }
        val args = (listOf<Any>(shopId) + batch).toTypedArray()
        db.execSQL("DELETE FROM order_process_upload_task WHERE dept_id = ? AND process_id IN ($inClause)", args)
        db.execSQL("DELETE FROM order_process_order_link WHERE dept_id = ? AND process_id IN ($inClause)", args)
        db.execSQL("DELETE FROM order_process WHERE dept_id = ? AND id IN ($inClause)", args)
    }

    var deletedOrders = 0
    // This second pass deletes by order id, catching rows in these tables that no collected
    // process reached. Only the order_info count goes into deletedOrders; the other counts are
    // dropped.
    selection.orderIds.toList().chunked(300).forEach { batch ->
        val inClause = batch.joinToString(",") { "?" }
        val orderArgs = (listOf<Any>(shopId) + batch).toTypedArray()
        db.deleteRowsForOrders(orderArgs, inClause, "order_process_upload_task")
        db.deleteRowsForOrders(orderArgs, inClause, "order_process_order_link")
        db.deleteRowsForOrders(orderArgs, inClause, "order_backend_acknowledgement")
        db.deleteRowsForOrders(orderArgs, inClause, "order_audit_request_snapshot", shopColumnName = "shop_id")
        db.deleteRowsForOrders(orderArgs, inClause, "order_approval_continuation", shopColumnName = "shop_id")
        db.deleteRowsForOrders(orderArgs, inClause, "order_goods_item")
        db.deleteRowsForOrders(orderArgs, inClause, "order_package_item")
        db.deleteRowsForOrders(orderArgs, inClause, "order_info_detail")
        db.deleteRowsForOrders(orderArgs, inClause, "order_tax_record")
        db.deleteRowsForOrders(orderArgs, inClause, "order_additional_record")
        db.deleteRowsForOrders(orderArgs, inClause, "order_process")
        db.deleteRowsForOrders(orderArgs, inClause, "hold_order", columnName = "id")
        deletedOrders += db.deleteRowsForOrders(orderArgs, inClause, "order_info", columnName = "id")
    }

    val boundaryIds = mutableListOf<String>()
    db.query(
        "SELECT boundary_id, required_order_revisions_json FROM order_process_upload_boundary WHERE dept_id = ?",
        arrayOf<Any>(shopId)
    ).use { cursor ->
        while (cursor.moveToNext()) {
            // The JSON keys are order ids. A boundary is removed if any of them is selected, and
            // its upload tasks are deleted before the boundary row.
            val versions = JSONObject(cursor.getString(1))
            if (versions.keys().asSequence().any { selection.containsOrder(it) }) {
                boundaryIds += cursor.getString(0)
            }
        }
    }
    boundaryIds.forEach { boundaryId ->
        db.execSQL(
            "DELETE FROM order_process_upload_task WHERE dept_id = ? AND boundary_id = ?",
            arrayOf<Any>(shopId, boundaryId)
        )
        db.execSQL(
            "DELETE FROM order_process_upload_boundary WHERE dept_id = ? AND boundary_id = ?",
            arrayOf<Any>(shopId, boundaryId)
        )
    }

    val keyValuesToDelete = mutableListOf<String>()
    // Every row is read, because shop scoping here comes only from the text of the key.
    db.query("SELECT `key`, value FROM core_key_value").use { cursor ->
        while (cursor.moveToNext()) {
            val key = cursor.getString(0)
            val value = cursor.getString(1)
            // With shopId 7, this matches keys holding ":7:", ".7." or "_7_".
            val scopedToShop =
                key.contains(":$shopId:") || key.contains(".$shopId.") || key.contains("_${shopId}_")
            // For a desk snapshot key such as "table_status_snapshot:7:desk:15", the suffix 15 is
            // parsed and the key is deleted unless desk 15 is occupied.
            val shouldDelete = key == "desk_view_publication:$shopId" ||
                (
                    key.startsWith("table_status_snapshot:$shopId:desk:") &&
                        cursor.getString(0).substringAfterLast(':').toLongOrNull() !in selection.occupiedDeskIds
                ) ||
                (
                    key.startsWith("table_status_snapshot:$shopId:record:") &&
                        cursor.getString(0).substringAfterLast(':').toLongOrNull() !in selection.occupiedRecordIds
                ) ||
                (
                    listOf(
                        "desk_mutation_publication:",
                        "desk_open_receipt:",
                        "desk_edit_receipt:",
                        "desk_clean_receipt:",
                        "pending_desk_open:",
                        "pending_desk_edit:",
                        "pending_desk_clean:"
                    ).any { prefix ->
                        key.startsWith("$prefix$shopId:") &&
                            JSONObject(value).let { envelope ->
                                envelope.optJSONObject("command") ?: envelope
                            }.optLong("deskId") !in selection.occupiedDeskIds
                    }
                ) ||
                listOf(
                    "order_sync_required:",
                    "order_void_confirmed:",
                    "order_void_retained:",
                    "order_replica_version:",
                    "order.refund.audit.v1:",
                    "order_sync_needs_review:v1:",
                    "order_mutation_receipt:v2:",
                    "order_mutation_publication:",
                    "held_order_deletion_pending:",
                    "completed_payment_local_confirmation:v1:",
                    "master_payment_receipt:v1:"
                ).any { prefix ->
                    key.startsWith("$prefix$shopId:") &&
                        selection.containsOrder(key.removePrefix("$prefix$shopId:").substringBefore(':'))
                } ||
                (
                    key.startsWith("order_inventory_consumption_${shopId}_") &&
                        selection.containsOrder(key.removePrefix("order_inventory_consumption_${shopId}_"))
                ) ||
                (
                    scopedToShop &&
                        key.startsWith("pending_order_creation:") &&
                        selection.containsOrder(value)
                ) ||
                (
                    scopedToShop &&
                        (
                            key.startsWith("order_") ||
                                key.startsWith("order.") ||
                                key.startsWith("payment.") ||
                                key.startsWith("master_payment_") ||
                                key.startsWith("completed_payment_") ||
                                key.startsWith("approval_terminal_")
                        ) &&
                        (
                            // Only JSON values that reference a selected order are removed.
                            value.trimStart().startsWith("{") &&
                                selection.referencesOrder(JSONObject(value))
                        )
                    )
            // Keys are collected and deleted after the cursor closes, so the table is not changed
            // while it is being read.
            if (shouldDelete) keyValuesToDelete += key
        }
    }
    keyValuesToDelete.forEach { key ->
        db.execSQL("DELETE FROM core_key_value WHERE `key` = ?", arrayOf<Any>(key))
    }

    // Deletes table status events for unoccupied tables and events referencing
    // selected orders; events for occupied tables remain queued.
    val outboxEventsToDelete = mutableListOf<String>()
    db.query(
        "SELECT event_id, payload_json, event_type FROM sync_outbox_event WHERE shop_id = ?",
        arrayOf<Any>(shopId)
    ).use { cursor ->
        while (cursor.moveToNext()) {
            // A TABLE_STATUS_CHANGED event is dropped when its tableId is not an occupied desk.
            // Any event whose payload refers to a selected order is dropped too.
            val payload = JSONObject(cursor.getString(1))
            val selectedTableOccupancyState =
                cursor.getString(2) == "TABLE_STATUS_CHANGED" &&
                    payload.optLong("tableId") !in selection.occupiedDeskIds
            if (selectedTableOccupancyState || selection.referencesOrder(payload)) {
                outboxEventsToDelete += cursor.getString(0)
            }
        }
    }
    outboxEventsToDelete.forEach { eventId ->
        db.execSQL(
            "DELETE FROM sync_outbox_event WHERE shop_id = ? AND event_id = ?",
            arrayOf<Any>(shopId, eventId)
        )
    }

    var deletedRecords = 0
    // A compiled statement is used here so that executeUpdateDelete returns the row count for
    // deletedRecords. Parameter 1 is the shop id and the record ids start at 2.
    selection.removableRecordIds.chunked(300).forEach { batch ->
        deletedRecords += db.compileStatement(
            "DELETE FROM desk_record WHERE deptId = ? AND id IN (${batch.joinToString(",") { "?" }})"
        ).use { statement ->
            statement.bindLong(1, shopId)
            batch.forEachIndexed { index, recordId -> statement.bindLong(index + 2, recordId) }
            statement.executeUpdateDelete()
        }
    }

    // One timestamp is taken for the whole reset, so every desk_record closed in this call gets
    // the same closeTime.
    val clearedAt = CoreTimeManager.currentStorageDateTime()
    val unoccupiedDeskIds = mutableListOf<Long>()
    db.query("SELECT id FROM desk_info WHERE deptId = ?", arrayOf<Any>(shopId)).use { cursor ->
        while (cursor.moveToNext()) {
            val id = cursor.getLong(0)
            if (id !in selection.occupiedDeskIds) unoccupiedDeskIds += id
        }
    }
    var clearedDesks = 0
    unoccupiedDeskIds.chunked(300).forEach { batch ->
        val inClause = batch.joinToString(",") { "?" }
        // Only live records still in USING, DINING or TO_BE_CLEANED are closed. NULLIF turns an
        // empty closeTime into NULL, so COALESCE keeps a closeTime that is set and fills in
        // clearedAt otherwise. The arguments follow the placeholder order: clearedAt, then the
        // shop id, then the desk ids.
        db.execSQL(
            "UPDATE desk_record SET status = 0, deskFlowStatus = 'EMPTY', closeTime = COALESCE(NULLIF(closeTime, ''), ?) " +
                "WHERE deptId = ? AND deskId IN ($inClause) AND is_deleted = 0 AND deskFlowStatus IN ('USING','DINING','TO_BE_CLEANED')",
            (listOf<Any>(clearedAt, shopId) + batch).toTypedArray()
        )
        // clearedDesks counts the desk_info rows set to EMPTY, not the desk_record rows closed
        // above.
        clearedDesks += db.compileStatement(
            "UPDATE desk_info SET useStatus = 'EMPTY' WHERE deptId = ? AND id IN ($inClause)"
        ).use { statement ->
            statement.bindLong(1, shopId)
            batch.forEachIndexed { index, id -> statement.bindLong(index + 2, id) }
            statement.executeUpdateDelete()
        }
    }
    // The last field is always 0 here.
    return BusinessDataResetDatabaseResult(
        deletedOrders,
        deletedRecords,
        clearedDesks,
        0
    )
}

/**
 * Binds every argument with bindLong at position index + 1. The first argument, the shop id, fills
 * the shop column, and the rest fill the IN list, so every element of args must be a Long. The
 * table and column names are placed into the SQL text rather than bound. The call returns the
 * number of rows deleted.
 */
private fun SupportSQLiteDatabase.deleteRowsForOrders(
    args: Array<Any>,
    inClause: String,
    tableName: String,
    columnName: String = "order_id",
    shopColumnName: String = "dept_id"
): Int {
    return compileStatement(
        "DELETE FROM $tableName WHERE $shopColumnName = ? AND $columnName IN ($inClause)"
    ).use { statement ->
        args.forEachIndexed { index, value -> statement.bindLong(index + 1, value as Long) }
        statement.executeUpdateDelete()
    }
}
