/*
 * Decides which orders and desk records of one shop a table data reset covers, and tests JSON
 * payloads for references to the selected orders. capture reads order_info, desk_record, process
 * links, upload boundaries and key-value entries through one SupportSQLiteDatabase. It builds
 * groups of orders that must be treated together and narrows the set of unpaid desk orders until
 * no group is split. containsOrder, referencesOrder, filterTasks and filterExtension all read
 * orderIds, so any change to that mutable set changes their later answers.
 */
package com.selvero.xyxpos.core.data.reset

import androidx.sqlite.db.SupportSQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Business-aware snapshot of the orders and desk records of one shop that a table data reset works on.
 * Returned row sets are mutable and independent from the SQLite cursor.
 */
class TableDataResetSelection(
    val shopId: Long,
    val orderIds: MutableSet<Long>,
    val removableRecordIds: MutableSet<Long>,
    val occupiedDeskIds: MutableSet<Long>,
    val occupiedRecordIds: MutableSet<Long>
) {
    /**
     * Compares by decimal text, so 42L, 42 and "42" all match order 42, while 42.0 and null do
     * not.
     */
    fun containsOrder(raw: Any?): Boolean = raw?.toString()?.toLongOrNull() in orderIds

    /**
     * Walks objects and arrays recursively; container is the key the value was found under.
     * Strings count only under body, payload, request or rawPlan, where text starting with { or [
     * is parsed and searched, and malformed text there throws JSONException.
     */
    fun referencesOrder(value: Any?, container: String = ""): Boolean = when (value) {
        is JSONObject -> {
            // Inside an order or orderInfo object, the plain id field is itself an order id.
            val localOrderCollection = container == "order" || container == "orderInfo"
            value.keys().asSequence().any { field ->
                val nested = value.opt(field)
                when {
                    field in setOf(
                        "orderId",
                        "order_id",
                        "paymentOrderId",
                        "sourceOrderId",
                        "targetOrderId"
                    ) -> containsOrder(nested)

                    field == "id" && localOrderCollection -> containsOrder(nested)
                    // An orders, orderIds or affectedOrderIds field that is not an array falls
                    // through to the recursive branch below.
                    field in setOf(
                        "orders",
                        "orderIds",
                        "affectedOrderIds"
                    ) && nested is JSONArray -> (0 until nested.length()).any { containsOrder(nested.opt(it)) }

                    // For revisions only the keys are treated as order ids; their values are not
                    // inspected.
                    field == "revisions" && nested is JSONObject ->
                        nested.keys().asSequence().any(::containsOrder)

                    else -> referencesOrder(nested, field)
                }
            }
        }

        is JSONArray -> (0 until value.length()).any { referencesOrder(value.opt(it), container) }
        is String -> container in setOf("body", "payload", "request", "rawPlan") &&
                (value.trimStart().startsWith("{") && referencesOrder(JSONObject(value)) ||
                        value.trimStart().startsWith("[") && referencesOrder(JSONArray(value)))

        else -> false
    }

    /**
     * Keeps the entries whose task JSON references a selected order. With print set, a task is
     * also kept when its documentType is one of the listed kinds and its sourceId is a selected
     * order. Each value must parse as a JSON object, or JSONException is thrown.
     */
    fun filterTasks(tasks: Map<String, String>, print: Boolean = false): Map<String, String> =
        tasks.filterValues { raw ->
            val task = JSONObject(raw)
            referencesOrder(task) || (print && task.optString("documentType") in setOf(
                "CUSTOMER",
                "BILL",
                "REFUND",
                "CANCEL",
                "PRE_CHECK",
                "KITCHEN",
                "KITCHEN_CANCEL",
                "KITCHEN_DINNER_CANCEL",
                "TABLE_TRANSFER",
                "MERGE_ORDERS",
                "KDS_SINGLE_GOODS",
                "KDS_GOODS_LIST",
                "LABEL_GOODS"
            ) && containsOrder(task.opt("sourceId")))
        }.mapValues { it.value }

    /**
     * Returns a new JSON array string holding only the elements of raw that reference a selected
     * order. Top-level numbers and strings never match, since they are checked with an empty
     * container.
     */
    fun filterExtension(raw: String): String {
        val retained = JSONArray()
        val values = JSONArray(raw)
        for (index in 0 until values.length()) {
            val item = values.get(index)
            if (referencesOrder(item)) retained.put(item)
        }
        return retained.toString()
    }

    companion object {
        /**
         * Desk flow states and order states that together make a desk count as occupied.
         */
        private val activeDeskStates = setOf("USING", "DINING", "TO_BE_CLEANED")
        private val activeOrderStates = setOf("INIT", "PAY")

        /**
         * The fifth column is 1 only for a live INIT order with zero or missing actual_amount, no
         * settle_time and no order_payment row. The status column is null for deleted orders, so
         * they never count as active.
         */
        fun capture(db: SupportSQLiteDatabase, shopId: Long): TableDataResetSelection {
            val orders = db.query(
                """
                SELECT o.id, o.desk_record_id, o.desk_id, CASE WHEN o.is_deleted = 0 THEN o.order_status END,
                    o.is_deleted = 0 AND o.order_status = 'INIT' AND COALESCE(CAST(o.actual_amount AS NUMERIC), 0) = 0
                    AND NULLIF(o.settle_time, '') IS NULL AND NOT EXISTS (
                        SELECT 1 FROM order_payment p WHERE p.dept_id = o.dept_id AND p.order_id = o.id
                    )
                FROM order_info o WHERE o.dept_id = ?
                """.trimIndent(),
                arrayOf(shopId)
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(
                        ResetOrder(
                            cursor.getLong(0),
                            cursor.getLong(1),
                            cursor.getLong(2),
                            cursor.getString(3),
                            cursor.getInt(4) == 1
                        )
                    )
                }
            }
            // Only records bound to a desk id above zero are read; deleted records still appear
            // but get a null flow.
            val records = db.query(
                "SELECT id, deskId, orderId, CASE WHEN is_deleted = 0 THEN deskFlowStatus END FROM desk_record WHERE deptId = ? AND deskId > 0",
                arrayOf(shopId)
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(
                        ResetDeskRecord(
                            cursor.getLong(0),
                            cursor.getLong(1),
                            cursor.getLong(2),
                            cursor.getString(3)
                        )
                    )
                }
            }
            val recordIds = records.mapTo(mutableSetOf()) { it.id }
            val activeSourceOrderIds = records.mapTo(mutableSetOf()) { it.orderId }
            // Candidates are unpaid orders tied to a desk, to one of the read records, or named as
            // some record's orderId.
            val pendingOrderIds = orders.filterTo(mutableSetOf()) {
                it.unpaid &&
                    (it.deskId > 0L || it.recordId in recordIds || it.id in activeSourceOrderIds)
            }.mapTo(mutableSetOf()) { it.id }
            // Each group is a set of order ids that must be selected or left out together: orders
            // of one desk record, orders of one process, the revision keys of one upload boundary,
            // and the orders array of one pending mutation or offline request.
            val groups = mutableListOf<Set<Long>>()
            orders.filter { it.recordId in recordIds }
                .groupBy { it.recordId }
                .values.mapTo(groups) { group -> group.mapTo(mutableSetOf()) { it.id } }
            // Orders linked to the same process form one group
            val processGroups = linkedMapOf<Long, MutableSet<Long>>()
            db.query(
                "SELECT process_id, order_id FROM order_process_order_link WHERE dept_id = ? UNION " +
                    "SELECT id, order_id FROM order_process WHERE dept_id = ? AND order_id > 0",
                arrayOf(shopId, shopId)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // The UNION merges link rows with each process's own order_id and drops
                    // duplicate pairs.
                    processGroups.getOrPut(cursor.getLong(0)) { mutableSetOf() }.add(cursor.getLong(1))
                }
            }
            groups += processGroups.values
            db.query(
                "SELECT required_order_revisions_json FROM order_process_upload_boundary WHERE dept_id = ?",
                arrayOf(shopId)
            ).use { cursor ->
                while (cursor.moveToNext()) groups += JSONObject(cursor.getString(0)).keys().asSequence()
                    .map(String::toLong).toSet()
            }
            db.query(
                "SELECT value FROM core_key_value WHERE `key` = ? OR `key` GLOB ? OR `key` GLOB ?",
                arrayOf(
                    "pending_confirmed_mutation:$shopId",
                    "pending_confirmed_mutation:$shopId:*",
                    "offline_business_request:$shopId:*"
                )
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val value = JSONObject(cursor.getString(0))
                    val batch = value.optJSONArray("orders") ?: JSONArray()
                    val batchIds = (0 until batch.length()).map(batch::getLong).toSet()
                    groups += batchIds
                    // Orders in a pending mutation or offline request are never selected, and the
                    // loop below then also pulls out their group partners.
                    pendingOrderIds.removeAll(batchIds)
                }
            }
            db.query(
                "SELECT `key` FROM core_key_value WHERE `key` GLOB ? OR `key` GLOB ? OR `key` GLOB ?",
                arrayOf(
                    "order.payment.session.lease.v1.$shopId.*",
                    "order.payment.local.session.v1.$shopId.*",
                    "order.payment.mutation.barrier.v1.$shopId.*"
                )
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // The order id is the text after the last dot of a payment lease, session or
                    // barrier key; keys with a non-numeric tail are ignored.
                    cursor.getString(0).substringAfterLast('.').toLongOrNull()
                        ?.let { pendingOrderIds.remove(it) }
                }
            }
            // A group with any kept order keeps all of its orders; repeat until stable
            var changed: Boolean
            do {
                val previous = pendingOrderIds.size
                // Groups are filtered before any removal in a pass, so exclusions spread one group
                // per pass. Example: pending {1,2,3,4} with groups {1,2}, {2,3} and {3,5}. Pass
                // one drops 3, pass two drops 2, pass three drops 1, and pass four changes
                // nothing, leaving {4}.
                groups.filter { group -> group.any { it !in pendingOrderIds } }.forEach(pendingOrderIds::removeAll)
                changed = pendingOrderIds.size != previous
            } while (changed)
            // These are the orders left out of the selection; a desk record linked to any of them
            // is not removable.
            val removableOrders = orders.filterNot { it.id in pendingOrderIds }
            val recordOrders = removableOrders.associateBy { it.id }
            val ordersByRecord = removableOrders.groupBy { it.recordId }
            val removableRecordIds = mutableSetOf<Long>()
            val occupiedDeskIds = mutableSetOf<Long>()
            val occupiedRecordIds = mutableSetOf<Long>()
            records.forEach { record ->
                val linkedOrders = ordersByRecord[record.id].orEmpty() +
                    listOfNotNull(recordOrders[record.orderId])
                // A record counts as removable when it has no unselected order, either through
                // desk_record_id or through its own orderId.
                if (linkedOrders.isEmpty()) removableRecordIds += record.id
                // A live record in USING, DINING or TO_BE_CLEANED with an unselected INIT or PAY
                // order marks its desk and record as occupied. Such a record is never also
                // removable, because linkedOrders is non-empty.
                if (record.flow in activeDeskStates && linkedOrders.any { it.status in activeOrderStates }) {
                    occupiedDeskIds += record.deskId
                    occupiedRecordIds += record.id
                }
            }
            return TableDataResetSelection(
                shopId = shopId,
                orderIds = pendingOrderIds,
                removableRecordIds = removableRecordIds,
                occupiedDeskIds = occupiedDeskIds,
                occupiedRecordIds = occupiedRecordIds
            )
        }
    }

    private data class ResetDeskRecord(
        val id: Long,
        val deskId: Long,
        val orderId: Long,
        val flow: String?
    )

    /**
     * One order_info row as read by capture; unpaid holds the fifth query column compared with 1.
     */
    private data class ResetOrder(
        val id: Long,
        val recordId: Long,
        val deskId: Long,
        val status: String?,
        val unpaid: Boolean
    )
}
