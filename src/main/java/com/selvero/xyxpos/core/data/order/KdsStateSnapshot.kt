/*
 * Models one kitchen-display state fact for a root item of an order, with its rows, an optional
 * process transition and an optional notice, and converts it to and from JSON. Both directions
 * call requireValid, so a snapshot that breaks a rule is never returned by decoding or written by
 * encode. A broken rule throws IllegalArgumentException, or ArithmeticException for a fractional
 * package quantity. Decoding fills row fields that are missing from the payload using the
 * transition. decodeEvent also attaches the notice, but keeps the state without it if the notice
 * fails. compareVersion orders snapshots, and sameFact spots repeats of the same fact.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.log.CoreLogger
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

data class KdsStateSnapshot(
    val shopId: Long,
    val orderId: Long,
    val rootItemId: Long,
    val packageItem: Boolean,
    val version: Long,
    val sourceSn: String,
    val eventId: String,
    val rows: List<KdsStateRow>,
    val transition: KdsStateTransition? = null,
    val notice: KdsNotice? = null
) {
    /**
     * Checks run in order and stop at the first failure.
     */
    fun requireValid() {
        require(shopId > 0 && orderId > 0 && rootItemId > 0 && version > 0)
        require(sourceSn.isNotBlank() && eventId.isNotBlank())
        // Item ids must be unique, so rows with item ids [7, 7] fail because the distinct size 1
        // is not 2.
        require(rows.isNotEmpty() && rows.map { it.itemId }.distinct().size == rows.size)
        rows.forEach { row ->
            require(row.itemId > 0 && row.quantity.signum() > 0 && row.changedAt.isNotBlank())
            // The process string must equal the storageValue of some OrderGoodsKdsProcess entry,
            // so an unknown value fails.
            val process = OrderGoodsKdsProcess.entries.firstOrNull { it.storageValue == row.process }
            require(process != null)
            // A non-blank completedEventId is allowed only while the row is in WAIT_PASS or
            // COMPLETED.
            require(
                row.completedEventId.isBlank() ||
                    row.process in setOf(
                        OrderGoodsKdsProcess.WAIT_PASS.storageValue,
                        OrderGoodsKdsProcess.COMPLETED.storageValue
                    )
            )
            // intValueExact accepts 2.00 but throws ArithmeticException for 1.5 or for values
            // outside the Int range.
            if (packageItem) {
                // Package items must carry whole quantities.
                row.quantity.intValueExact()
            }
        }
        // The transition's item must be a row that is now in toProcess. rollback must be true
        // exactly when the move goes to an earlier enum entry, for example from ordinal 3 to
        // ordinal 1.
        transition?.let { change ->
            require(change.fromProcess != change.toProcess)
            require(rows.any { it.itemId == change.itemId && it.process == change.toProcess.storageValue })
            require(change.rollback == (change.toProcess.ordinal < change.fromProcess.ordinal))
        }
        // The notice must match this snapshot's event, shop and order, which is why routedTo
        // rewrites both order ids together.
        notice?.let { current ->
            require(
                current.eventId == eventId &&
                    current.shopId == shopId &&
                    current.orderId == orderId
            )
        }
    }

    /**
     * Compares version first, then sourceSn and eventId as strings. At an equal version, sourceSn
     * "A" sorts before "B".
     */
    fun compareVersion(other: KdsStateSnapshot): Int {
        return compareValuesBy(this, other, KdsStateSnapshot::version, KdsStateSnapshot::sourceSn, KdsStateSnapshot::eventId)
    }

    /**
     * Ignores orderId and notice, and compares rows pairwise in list order, so the same rows in
     * another order count as a different fact. Quantities compare by value, so 1.0 equals 1.00,
     * which data-class equality on BigDecimal would reject because of scale.
     */
    fun sameFact(other: KdsStateSnapshot): Boolean {
        return copy(orderId = 0, notice = null, rows = emptyList()) ==
            other.copy(orderId = 0, notice = null, rows = emptyList()) &&
            rows.size == other.rows.size &&
            rows.zip(other.rows).all { (current, stored) ->
                current.copy(quantity = BigDecimal.ZERO) ==
                    stored.copy(quantity = BigDecimal.ZERO) &&
                    current.quantity.compareTo(stored.quantity) == 0
            }
    }

    /**
     * Moves the snapshot and its notice together, so the notice check in requireValid still
     * passes.
     */
    fun routedTo(orderId: Long): KdsStateSnapshot {
        return copy(orderId = orderId, notice = notice?.copy(orderId = orderId))
    }

    fun encode(): String {
        return requireValid().let {
            // Quantity is written with toPlainString to keep its scale without exponent form, so
            // 1E+1 becomes "10". A null transition or notice is given to put as null, which leaves
            // that key out. A null operatorName is stored as JSON null, which decoding maps back
            // to null through isNull.
            JSONObject()
                .put("shopId", shopId).put("orderId", orderId).put("rootItemId", rootItemId)
                .put("packageItem", packageItem).put("version", version)
                .put("sourceSn", sourceSn).put("eventId", eventId)
                .put(
                    "rows",
                    JSONArray().also { values ->
                        rows.forEach { row ->
                            values.put(
                                JSONObject()
                                    .put("itemId", row.itemId)
                                    .put("quantity", row.quantity.toPlainString())
                                    .put("process", row.process)
                                    .put("changedAt", row.changedAt)
                                    .put("completedEventId", row.completedEventId)
                                    .put("pickupReadyAt", row.pickupReadyAt)
                                    .put("operatorName", row.operatorName ?: JSONObject.NULL)
                            )
                        }
                    }
                )
                .put(
                    "transition",
                    transition?.let { change ->
                        JSONObject()
                            .put("itemId", change.itemId)
                            .put("fromProcess", change.fromProcess.storageValue)
                            .put("toProcess", change.toProcess.storageValue)
                            .put("rollback", change.rollback)
                    }
                )
                .put("notice", notice?.let { JSONObject(it.encode()) })
                .toString()
        }
    }

    /**
     * Drops the notice, so the result holds only the state that decodeState reads.
     */
    fun encodeState(): String {
        return copy(notice = null).encode()
    }

    companion object {
        /**
         * Any notice key in raw is ignored here.
         */
        fun decodeState(raw: String): KdsStateSnapshot = decodeState(JSONObject(raw))

        /**
         * Errors in the state part propagate, and only failures while attaching the notice are
         * caught.
         */
        fun decodeEvent(raw: String): KdsStateSnapshot {
            val body = JSONObject(raw)
            val snapshot = decodeState(body)
            return try {
                // When the notice is absent or JSON null, the snapshot is returned unchanged.
                if (body.has("notice") && !body.isNull("notice")) {
                    val source = body.getJSONObject("notice").toString()
                    // Validating again rejects a notice whose event, shop or order differs. The
                    // catch then drops it.
                    snapshot.copy(notice = KdsNotice.decode(source)).also(KdsStateSnapshot::requireValid)
                } else {
                    snapshot
                }
            } catch (error: Exception) {
                // Cancellation is rethrown, not logged and swallowed.
                if (error is CancellationException) throw error
                CoreLogger.e("KdsNotice", "厨房事实附属实时提醒解析失败，保留工序且跳过本次提醒 raw=$raw", error)
                snapshot
            }
        }

        /**
         * The get calls throw JSONException when a required key is missing or has the wrong type.
         */
        private fun decodeState(body: JSONObject): KdsStateSnapshot {
            val rawRows = body.getJSONArray("rows")
            // optJSONObject yields null when transition is absent or is not an object.
            val transition = body.optJSONObject("transition")?.let { change ->
                KdsStateTransition(
                    change.getLong("itemId"),
                    decodeProcess(change, "fromProcess"),
                    decodeProcess(change, "toProcess"),
                    change.getBoolean("rollback")
                )
            }
            return KdsStateSnapshot(
                body.getLong("shopId"),
                body.getLong("orderId"),
                body.getLong("rootItemId"),
                body.getBoolean("packageItem"),
                body.getLong("version"),
                body.getString("sourceSn"),
                body.getString("eventId"),
                List(rawRows.length()) { index ->
                    rawRows.getJSONObject(index).let { row ->
                        // Missing completedEventId/pickupReadyAt fall back to values derived from the transition.
                        KdsStateRow(
                            row.getLong("itemId"),
                            BigDecimal(row.getString("quantity")),
                            row.getString("process"),
                            row.getString("changedAt"),
                            row.optString("operatorName").takeUnless { row.isNull("operatorName") },
                            row.optString(
                                "completedEventId",
                                if (
                                    transition != null &&
                                    transition.itemId == row.getLong("itemId") &&
                                    transition.toProcess in setOf(
                                        OrderGoodsKdsProcess.WAIT_PASS,
                                        OrderGoodsKdsProcess.COMPLETED
                                    ) &&
                                    !transition.rollback
                                ) {
                                    // For example, a forward transition of item 5 to COMPLETED
                                    // gives row 5, if it lacks completedEventId, this event's id.
                                    // Every other row gets "".
                                    body.getString("eventId")
                                } else {
                                    ""
                                }
                            ),
                            row.optString(
                                "pickupReadyAt",
                                row.optString("completedEventId", body.getString("eventId"))
                                    .takeIf {
                                        // If pickupReadyAt is missing, the row's completedEventId
                                        // is taken, or the event id when that key is also missing.
                                        // If it equals this event's id, the transition moves this
                                        // row forward, and the row is in WAIT_PASS or COMPLETED,
                                        // changedAt is used. Otherwise the value is "".
                                        it == body.getString("eventId") &&
                                            transition != null &&
                                            transition.itemId == row.getLong("itemId") &&
                                            !transition.rollback &&
                                            row.getString("process") in setOf(
                                                OrderGoodsKdsProcess.WAIT_PASS.storageValue,
                                                OrderGoodsKdsProcess.COMPLETED.storageValue
                                            )
                                    }
                                    ?.let { row.getString("changedAt") }
                                    .orEmpty()
                            )
                        )
                    }
                },
                transition
            ).also(KdsStateSnapshot::requireValid)
        }

        /**
         * No match, or more than one, gives null, and requireNotNull throws
         * IllegalArgumentException.
         */
        private fun decodeProcess(change: JSONObject, key: String): OrderGoodsKdsProcess {
            return requireNotNull(OrderGoodsKdsProcess.entries.singleOrNull { it.storageValue == change.getString(key) })
        }
    }
}
