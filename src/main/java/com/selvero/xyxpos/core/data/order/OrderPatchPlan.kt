/*
 * Turns before/after snapshots of rows changed by a local mutation into PATCH request descriptors,
 * or returns null when any change cannot be sent that way. capture decodes each guard of a
 * MutationSqlPlan into a Row using its table's column list. It then refuses orders whose revision
 * is not the acknowledged one, that have an UNPAID or PAID payment, or are locked, and refuses
 * diner changes on a desk record shared by several orders. It passes the remaining rows to select,
 * which checks each changed row against a per-table set of allowed columns and builds one
 * descriptor per sendable row through patch.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import java.math.BigDecimal

object OrderPatchPlan {
    data class Row(
        val table: String,
        val before: Map<String, String?>?,
        val after: Map<String, String?>?
    ) {
        /**
         * Columns whose values differ; a missing snapshot or key reads as null, e.g. before
         * {a=1,b=2}, after {a=1,b=3,c=null} gives {b}.
         */
        val changed: Set<String>
            get() = (before.orEmpty().keys + after.orEmpty().keys)
                .filter { before?.get(it) != after?.get(it) }.toSet()
    }

    /**
     * Audit columns may change in order_info and item rows without producing a body field.
     */
    private val audit = setOf("revision", "update_by", "update_time")
    /**
     * Price columns are only tolerated on order_info when prices are being recalculated or fee
     * rows change; they are never put into a body.
     */
    private val prices = setOf(
        "discount_amount",
        "discount_diff_amount",
        "pay_amount",
        "service_fee",
        "additional_fee",
        "tax_amount",
        "goods_income",
        "settle_amount",
        "calculate",
        "reception_pay"
    )

    /**
     * Maps order_info columns to body keys; the linked map fixes the order in which fields are
     * put.
     */
    private val orderFields = linkedMapOf(
        "dining_type" to "diningType",
        "service_staff_id" to "serviceStaffId",
        "vip_mem_id" to "vipMemId",
        "discount_type" to "discountType",
        "discount_value" to "discountValue"
    )

    /** Turns changed rows into PATCH requests, or null when any change cannot be expressed as one. */
    fun select(rows: List<Row>, manualAdditionalFeeIds: Set<Long> = emptySet()): List<JSONObject>? {
        // Drops rows whose snapshots are equal, including rows with both sides null.
        val changed = rows.filter { it.before != it.after }
        val order = changed.filter { it.table == "order_info" }
        // Any order_info insert or delete, or an order that is not reported or not in INIT,
        // refuses the whole plan.
        if (order.any { row ->
                val before = row.before
                val after = row.after
                before == null || after == null || before["reported"] != "1" ||
                    before["order_status"] != "INIT"
            }) return null
        val priceChanged = order.any { row ->
            row.changed.any { it == "dining_type" || it == "discount_type" || it == "discount_value" }
        }
        // desk_record columns are camelCase, unlike the other tables.
        val dinerChanged = changed.any { it.table == "desk_record" && "dinerNumber" in it.changed }
        // Changes that make the server recalculate taxes and prices
        val taxTarget = priceChanged || dinerChanged
        // Any change to a fee row, of any kind, widens what order_info may change.
        val additionalChanged = changed.any { it.table == "order_additional_record" }
        val result = mutableListOf<JSONObject>()
        changed.forEach { row ->
            val after = row.after
            when (row.table) {
                "order_info" -> {
                    // service_staff_name, order_type and price columns are accepted here but not
                    // sent.
                    val allowed = audit + orderFields.keys + "service_staff_name" +
                        if (taxTarget || additionalChanged) prices + "order_type" else emptySet()
                    if (row.changed.any { it !in allowed }) return null
                    val body = JSONObject()
                    orderFields.forEach { (source, target) ->
                        if (source in row.changed) {
                            // A null after-value is stored as null; a non-numeric discount value
                            // or id throws NumberFormatException rather than returning null.
                            body[target] = when (source) {
                                "discount_value" -> after?.get(source)?.toBigDecimal()
                                "service_staff_id", "vip_mem_id" -> after?.get(source)?.toLong()
                                else -> after?.get(source)
                            }
                        }
                    }
                    // Type and value are always sent together, overwriting the loop's values;
                    // PERCENTAGE 0.15 becomes 15.00.
                    if ("discount_type" in row.changed || "discount_value" in row.changed) {
                        body["discountType"] = after?.get("discount_type")
                        body["discountValue"] = after?.get("discount_value")?.toBigDecimal()
                        if (after?.get("discount_type") == "PERCENTAGE") {
                            body["discountValue"] = after?.get("discount_value")
                                ?.toBigDecimal()?.multiply(BigDecimal(100))
                        }
                        after?.get("discount_diff_amount")?.let {
                            body["discountDiffAmount"] = it.toBigDecimal()
                        }
                    }
                    // A row that changed only tolerated columns yields no request.
                    body.takeIf { it.isNotEmpty() }?.let {
                        // The order id comes from the row's own id column.
                        result += patch("/rest/app/order/{id}", row, it, after?.get("id"))
                    }
                }
                "order_goods_item", "order_package_item" -> {
                    // Item rows may only be updated, and only in remark and audit columns.
                    if (row.before == null || after == null ||
                        row.changed.any { it !in audit + "remark" }) return null
                    if ("remark" in row.changed) {
                        val path = if (row.table == "order_goods_item") {
                            "/rest/app/order/goodsItem/{id}"
                        } else {
                            "/rest/app/order/packageItem/{id}"
                        }
                        // orderId defaults to the row's order_id column.
                        result += patch(path, row, JSONObject().apply { put("remark", after["remark"]) })
                    }
                }
                "order_tax_record" -> if (!taxTarget) return null
                "desk_record" -> {
                    // Only dinerNumber is sent; the other columns are tolerated, and orderType
                    // only under recalculation.
                    val allowed = setOf(
                        "dinerNumber",
                        "serviceStaffText",
                        "memberId",
                        "memberText",
                        "updateBy",
                        "updateTime",
                    ) + if (taxTarget) setOf("orderType") else emptySet()
                    if (row.before == null || after == null || row.changed.any { it !in allowed }) return null
                    if ("dinerNumber" in row.changed) {
                        result += patch(
                            "/rest/app/desk/record/{id}",
                            row,
                            JSONObject().apply {
                                put("dinerNumber", after["dinerNumber"]?.toInt())
                            },
                            after["orderId"]
                        )
                    }
                }
                "order_additional_record" -> {
                    // A deleted row has no after snapshot, so it is never manual.
                    val itemId = after?.get("additional_id")?.toLongOrNull()
                    val manual = itemId != null && itemId in manualAdditionalFeeIds
                    // Recalculated fees follow from the price change itself
                    if (taxTarget && !manual) return@forEach
                    // Without a price or diner change, a non-manual fee change refuses the plan.
                    if (!manual) return null
                    if (row.before == null || after == null) return null
                    if (row.changed.any { it !in setOf("additional_amount", "additional_name", "status") }) return null
                    val body = JSONObject()
                    if ("additional_amount" in row.changed) body["additionalAmount"] = after["additional_amount"]?.toBigDecimal()
                    if ("additional_name" in row.changed) body["additionalName"] = after["additional_name"]
                    // Only the string "1" maps to true; any other value or null gives false.
                    if ("status" in row.changed) body["status"] = after["status"] == "1"
                    if (body.isNotEmpty()) {
                        result += patch("/rest/app/order/additionalRecord/{id}", row, body)
                    }
                }
                else -> return null
            }
        }
        // Returns null, not an empty list, when no request was built.
        return result.takeIf { it.isNotEmpty() }
    }

    /** Decodes the guarded rows of a mutation plan and selects PATCH requests when the orders allow it. */
    fun capture(
        plan: MutationSqlPlan,
        sql: MutationSqlPort,
        acknowledged: Map<Long, Long>,
        manualAdditionalFeeIds: Set<Long> = emptySet()
    ): List<JSONObject>? {
        // Caches column lists per table for this call, so each table is looked up once.
        val columnsByTable = mutableMapOf<String, List<String>>()
        val rows = plan.guards.map { guard ->
            val table = guard.query.substringAfter(" FROM ").substringBefore(" WHERE ")
                .removeSurrounding("\"")
            val columns = columnsByTable.getOrPut(table) { MutationTableInfo.columns(sql, table) }
            fun row(value: String?): Map<String, String?>? = value?.let {
                val values = MutationRowValues.decode(sql, it)
                // A column count mismatch throws IllegalArgumentException instead of returning
                // null.
                require(values.size == columns.size) {
                    "字段更新计划与正式表结构不一致 table=$table"
                }
                columns.zip(values).toMap()
            }
            Row(table, row(guard.before), row(guard.after))
        }.distinct()
        val order = rows.filter { it.table == "order_info" }
        // A missing or non-numeric revision or id, or a revision differing from the acknowledged
        // one, refuses the plan.
        if (order.any { row ->
                row.before?.get("revision")?.toLongOrNull() == null ||
                    acknowledged[row.before?.get("id")?.toLongOrNull()] !=
                    row.before?.get("revision")?.toLongOrNull()
            }) return null
        val activeCarriers = order.mapNotNull { it.before?.get("id")?.toLongOrNull() }
        if (activeCarriers.isNotEmpty()) {
            // Any UNPAID or PAID payment on these orders refuses the plan; LIMIT 1 only tests
            // existence.
            if (sql.query(
                    "SELECT id FROM order_payment WHERE order_id IN (${activeCarriers.joinToString(",")}) " +
                        "AND pay_status IN ('UNPAID','PAID') LIMIT 1"
                ).isNotEmpty()
            ) return null
            // The lock check only runs when at least one order row has an id.
            if (order.any { row -> row.before?.get("locked") == "1" }) return null
        }
        // Diner changes are refused when the desk id is missing or more than one order uses that
        // desk record; a null count counts as zero.
        rows.filter { it.table == "desk_record" && "dinerNumber" in it.changed }.any { row ->
            val deskId = row.after?.get("id")?.toLongOrNull() ?: return@any true
            (sql.query("SELECT COUNT(*) FROM order_info WHERE desk_record_id = $deskId")
                .single().single()?.toLong() ?: 0L) > 1
        }.let { if (it) return null }
        return select(rows, manualAdditionalFeeIds)
    }

    private fun patch(
        path: String,
        row: Row,
        body: JSONObject,
        orderId: String? = row.after?.get("order_id")
    ): JSONObject {
        // A row without a positive numeric id throws IllegalArgumentException, so select does not
        // return null for it.
        val id = requireNotNull(row.after?.get("id")?.toLongOrNull())
        require(id > 0)
        return JSONObject().apply {
            this["kind"] = "PATCH"
            this["path"] = path
            // The path keeps its {id} placeholder; the id travels separately as targetId.
            this["targetId"] = id
            this["orderId"] = orderId?.toLongOrNull()
            // The body is sent as a JSON string that keeps null fields, so cleared values reach
            // the server as null.
            this["body"] = JSON.toJSONString(body, SerializerFeature.WriteMapNullValue)
        }
    }
}
