/*
 * Turns a loosely typed fastjson object into an OrderProcessPersistenceSnapshot made of four row
 * lists: order links, upload boundaries, upload tasks and backend acknowledgements. Each section
 * is read through decodeOrderAuxiliarySection, so a row with a missing, wrong-typed or
 * out-of-range field is logged and skipped while the other rows survive. After row decoding, each
 * section drops rows whose identity keys conflict. The field helpers throw on bad input instead of
 * returning defaults for required fields.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.order.OrderBackendAcknowledgementEntity
import com.selvero.xyxpos.core.data.order.OrderProcessOrderLinkEntity
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceSnapshot
import com.selvero.xyxpos.core.data.order.OrderProcessUploadBoundaryEntity
import com.selvero.xyxpos.core.data.order.OrderProcessUploadTaskEntity
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import java.math.BigDecimal

internal object OrderProcessPersistenceSyncCodec {
    /**
     * A null value gives an empty snapshot without logging. A non-object is logged and also gives
     * an empty snapshot, so the return value alone cannot tell the two cases apart.
     */
    fun decode(value: Any?, commandId: String?): OrderProcessPersistenceSnapshot {
        if (value == null) return OrderProcessPersistenceSnapshot()
        if (value !is JSONObject) {
            logSyncFailure("OrderSyncCodec", "订单流程责任无法解码 commandId=$commandId", JSON.toJSONString(value), IllegalArgumentException("Order process persistence is not an object"))
            return OrderProcessPersistenceSnapshot()
        }
        val snapshot = OrderProcessPersistenceSnapshot(
            decodeRows(value, commandId, "links") {
                // A link needs all three ids above zero and a non-blank relationType.
                OrderProcessOrderLinkEntity(positiveLong(it, "deptId"), positiveLong(it, "processId"), positiveLong(it, "orderId"), requiredText(it, "relationType"))
            },
            decodeRows(value, commandId, "boundaries") {
                OrderProcessUploadBoundaryEntity(
                    positiveLong(it, "deptId"),
                    requiredText(it, "boundaryId"),
                    requiredText(it, "boundaryType").also {
                        // The check is an exact, case-sensitive match, so "settle" fails the whole
                        // boundary row.
                        require(it in setOf("SETTLE", "CANCEL_ORDER", "RETURN_ORDER", "DESK_CLOSED")) { "Order process boundary type is invalid" }
                    },
                    requiredText(it, "requiredOrderRevisionsJson"),
                    requiredText(it, "processIdsJson"),
                    requiredText(it, "businessReceipt"),
                    requiredText(it, "ownerSn"),
                    nonNegativeLong(it, "createdAtMillis"),
                    requiredBoolean(it, "dependenciesConfirmed"),
                )
            },
            decodeRows(value, commandId, "tasks") {
                val deptId = positiveLong(it, "deptId")
                val processId = positiveLong(it, "processId")
                // orderId and recordId may be absent or JSON null. When present they must be
                // positive, so 0 fails the row instead of being read as absent.
                val orderId = optionalPositiveLong(it, "orderId")
                val recordId = optionalPositiveLong(it, "recordId")
                val ownerSn = optionalText(it, "ownerSn")
                // The state must be one of TASK_STATES, and the transport must be exactly
                // "PROCESS".
                val state = requiredText(it, "state").also { require(it in TASK_STATES) { "Order process task state is invalid" } }
                // attemptCount is checked against Int.MAX_VALUE before toInt, so 2147483648 fails
                // the row instead of wrapping to a negative. A built task must have both
                // requestPayload and requestDigest, or neither.
                OrderProcessUploadTaskEntity(
                    deptId,
                    processId,
                    orderId,
                    recordId,
                    ownerSn,
                    requiredText(it, "transport").also { require(it == "PROCESS") { "Order process task transport is invalid" } },
                    state,
                    optionalText(it, "boundaryId"),
                    optionalText(it, "boundaryType"),
                    optionalText(it, "requestPayload"),
                    optionalText(it, "requestDigest"),
                    nonNegativeLong(it, "attemptCount").also { require(it <= Int.MAX_VALUE) { "Order process attempt count is invalid" } }.toInt(),
                    nonNegativeLong(it, "nextAttemptAtMillis"),
                    optionalText(it, "leaseToken"),
                    nonNegativeLong(it, "leaseUntilMillis"),
                    optionalText(it, "lastError"),
                    nonNegativeLong(it, "createdAtMillis"),
                    nonNegativeLong(it, "updatedAtMillis"),
                    optionalNonNegativeLong(it, "acknowledgedAtMillis"),
                ).also { task ->
                    require((task.requestPayload == null) == (task.requestDigest == null)) { "Order process frozen request is incomplete" }
                }
            },
            decodeRows(value, commandId, "backendAcknowledgements") {
                // The ids must be positive, but a revision or confirmedAtMillis of 0 is accepted.
                OrderBackendAcknowledgementEntity(positiveLong(it, "deptId"), positiveLong(it, "orderId"), nonNegativeLong(it, "revision"), nonNegativeLong(it, "confirmedAtMillis"))
            },
        )
        // Conflicts are checked only after row decoding, so a malformed row that was already
        // dropped never causes a conflict. Links are keyed by all three ids, boundaries by dept
        // and boundaryId, tasks by dept and processId, and acknowledgements by dept and orderId.
        return snapshot.copy(
            links = decodeWithoutConflictingIds(snapshot.links, commandId) { Triple(it.deptId, it.processId, it.orderId) },
            boundaries = decodeWithoutConflictingIds(snapshot.boundaries, commandId) { it.deptId to it.boundaryId },
            tasks = decodeWithoutConflictingIds(snapshot.tasks, commandId) { it.deptId to it.processId },
            backendAcknowledgements = decodeWithoutConflictingIds(snapshot.backendAcknowledgements, commandId) { it.deptId to it.orderId },
        )
    }

    /**
     * decode has already checked that value is a JSONObject. Log entries name the section as
     * "processPersistence.<key>".
     */
    private fun <T> decodeRows(value: Any?, commandId: String?, key: String, decode: (JSONObject) -> T): List<T> =
        decodeOrderAuxiliarySection((value as JSONObject)[key], "processPersistence.$key", commandId, decode)

    // Drops every identity that maps to more than one distinct row.
    private fun <T, K> decodeWithoutConflictingIds(
        values: List<T>,
        commandId: String?,
        key: (T) -> K,
    ): List<T> = values.groupBy(key).mapNotNull { (_, rows) ->
        rows.distinct().singleOrNull() ?: run {
            // distinct uses the row type's equals, so exact copies collapse to one row. Two
            // boundaries keyed (3, "b1") that differ only in ownerSn are both dropped and logged
            // together.
            logSyncFailure("OrderSyncCodec", "订单流程责任身份冲突 commandId=$commandId", JSON.toJSONString(rows), IllegalArgumentException("Duplicate process identities"))
            null
        }
    }

    /**
     * A missing key or JSON null throws, and so does an empty or whitespace-only string.
     */
    private fun requiredText(row: JSONObject, key: String): String {
        val text = optionalText(row, key)
            ?: throw IllegalArgumentException("Order process persistence $key is missing")
        require(text.isNotBlank()) { "Order process persistence $key is empty" }
        return text
    }

    /**
     * A non-string value such as a number is rejected, not converted; a blank string passes here.
     */
    private fun optionalText(row: JSONObject, key: String): String? {
        val value = row[key] ?: return null
        require(value is String) { "Order process persistence $key is not text" }
        return value
    }

    /**
     * An absent key reads as null and fails the type check, so a missing flag is an error; the
     * string "true" is rejected too.
     */
    private fun requiredBoolean(row: JSONObject, key: String): Boolean {
        val value = row[key]
        require(value is Boolean) { "Order process persistence $key is not a boolean" }
        return value
    }

    /**
     * Parsing the number's string form into BigDecimal makes longValueExact throw
     * ArithmeticException on a nonzero fraction or a value outside Long range. So 1.5 fails while
     * 1.0 gives 1.
     */
    private fun exactLong(row: JSONObject, key: String): Long {
        val value = row[key] ?: throw IllegalArgumentException("Order process persistence $key is missing")
        require(value is Number) { "Order process persistence $key is not a number" }
        return BigDecimal(value.toString()).longValueExact()
    }

    /**
     * Zero fails here.
     */
    private fun positiveLong(row: JSONObject, key: String): Long {
        val value = exactLong(row, key)
        require(value > 0L) { "Order process persistence $key must be positive" }
        return value
    }

    /**
     * Zero passes here.
     */
    private fun nonNegativeLong(row: JSONObject, key: String): Long {
        val value = exactLong(row, key)
        require(value >= 0L) { "Order process persistence $key must not be negative" }
        return value
    }

    /**
     * An absent key and JSON null both give null; a present value gets the full positive check.
     */
    private fun optionalPositiveLong(row: JSONObject, key: String): Long? {
        if (row[key] == null) return null
        return positiveLong(row, key)
    }

    private fun optionalNonNegativeLong(row: JSONObject, key: String): Long? {
        if (row[key] == null) return null
        return nonNegativeLong(row, key)
    }

    /**
     * Only membership in this set is checked; the codec enforces no order of state transitions.
     */
    private val TASK_STATES = setOf("LOCAL", "WAITING_DEPENDENCY", "PENDING", "IN_FLIGHT", "ACKNOWLEDGED", "NEEDS_REVIEW")
}
