/*
 * Carries one kitchen display event for an order, with its items and their child lines, and turns
 * it into a JSON string and back. encode writes each field by hand, and decode reads the same keys
 * back, turns optional ids at or below zero into null, and then checks ids, quantities and times
 * with require. Processes map through OrderGoodsKdsProcess.storageValue in both directions. The
 * isTimeout and requiresDialog flags sort the action into groups for callers.
 */
package com.selvero.xyxpos.core.kds

import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import org.json.JSONArray
import org.json.JSONObject

data class KdsNotice(
    val eventId: String,
    val shopId: Long,
    val orderId: Long,
    val action: KdsNoticeAction,
    val tableName: String,
    val items: List<KdsNoticeItem>,
    val newTableName: String = "",
    val fromProcess: OrderGoodsKdsProcess? = null,
    val deskId: Long? = null,
    val operationId: String? = null,
) {
    /**
     * True only for the three timeout actions; every other action gives false.
     */
    val isTimeout: Boolean
        get() = action in setOf(
            KdsNoticeAction.TIMEOUT_WARNING,
            KdsNoticeAction.TIMEOUT,
            KdsNoticeAction.TIMEOUT_SERIOUS,
        )

    /**
     * Six actions count: table moves, dish and order refunds, cancellations and both kinds of
     * urge.
     */
    val requiresDialog: Boolean
        get() = action in setOf(
            KdsNoticeAction.MOVE_TABLE,
            KdsNoticeAction.REFUND_DISH,
            KdsNoticeAction.REFUND_ORDER,
            KdsNoticeAction.CANCEL_ORDER,
            KdsNoticeAction.URGE_ORDER,
            KdsNoticeAction.URGE_DISH,
        )

    /**
     * org.json drops a key whose value is null, so a null fromProcess, deskId or stallId is left
     * out, while operationId is written as JSON null. The top-level detailId is set only when all
     * items share one detail id: detail ids 7 and 7 give 7, while 7 and 8, or no items, leave the
     * key out.
     */
    fun encode(): String = JSONObject()
        .put("eventId", eventId)
        .put("shopId", shopId)
        .put("orderId", orderId)
        .put("action", action.name)
        .put("tableName", tableName)
        .put("newTableName", newTableName)
        .put("fromProcess", fromProcess?.storageValue)
        .put("deskId", deskId)
        .put("operationId", operationId ?: JSONObject.NULL)
        .put("detailId", items.map { it.detailId }.distinct().singleOrNull())
        .put(
            "items",
            JSONArray().apply {
                // quantity is written with toPlainString, so a BigDecimal such as 1E+1 is sent as
                // 10. batchCreatedAtMillis is written as JSON null because decode reads that key
                // with get, which fails when the key is absent.
                items.forEach { item ->
                    put(
                        JSONObject()
                            .put("itemId", item.itemId)
                            .put("detailId", item.detailId)
                            .put("name", item.name)
                            .put("quantity", item.quantity.toPlainString())
                            .put("process", item.process.storageValue)
                            .put("stallId", item.stallId)
                            .put("batchCreatedAtMillis", item.batchCreatedAtMillis ?: JSONObject.NULL)
                            .put(
                                "children",
                                JSONArray().apply {
                                    item.children.forEach { child ->
                                        put(
                                            JSONObject()
                                                .put("name", child.name)
                                                .put("quantity", child.quantity)
                                                .put("stallId", child.stallId),
                                        )
                                    }
                                },
                            ),
                    )
                }
            },
        )
        .toString()

    companion object {
        // Throws JSONException on malformed JSON or a missing required key, and
        // IllegalArgumentException for an unknown action, an unmatched process or a failed check.
        fun decode(raw: String): KdsNotice {
            val json = JSONObject(raw)
            val array = json.getJSONArray("items")
            // A missing newTableName becomes an empty string and a blank fromProcess becomes null.
            // A deskId of 0 or below becomes null, so encoding deskId 0 and decoding it gives
            // null.
            return KdsNotice(
                eventId = json.getString("eventId"),
                shopId = json.getLong("shopId"),
                orderId = json.getLong("orderId"),
                action = KdsNoticeAction.valueOf(json.getString("action")),
                tableName = json.getString("tableName"),
                items = (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    // optLong gives 0 for a missing stallId, so a missing, zero or negative stall
                    // id decodes as null.
                    KdsNoticeItem(
                        itemId = item.getLong("itemId"),
                        detailId = item.getLong("detailId"),
                        name = item.getString("name"),
                        quantity = item.getString("quantity").toBigDecimal(),
                        process = process(item.getString("process")),
                        stallId = item.optLong("stallId").takeIf { it > 0L },
                        batchCreatedAtMillis = if (item.get("batchCreatedAtMillis") == JSONObject.NULL) {
                            null
                        } else {
                            item.getLong("batchCreatedAtMillis")
                        },
                        children = item.getJSONArray("children").let { children ->
                            (0 until children.length()).map { childIndex ->
                                val child = children.getJSONObject(childIndex)
                                KdsNoticeChild(
                                    name = child.getString("name"),
                                    quantity = child.getInt("quantity"),
                                    stallId = child.optLong("stallId").takeIf { it > 0L },
                                )
                            }
                        },
                    )
                },
                newTableName = json.optString("newTableName"),
                fromProcess = json.optString("fromProcess").takeIf { it.isNotBlank() }?.let(::process),
                deskId = json.optLong("deskId").takeIf { it > 0L },
                operationId = if (json.isNull("operationId")) null else json.getString("operationId"),
            ).also { notice ->
                require(notice.eventId.isNotBlank() && notice.shopId > 0L && notice.orderId > 0L)
                // Each item needs a positive itemId and detailId and a quantity above zero, so 0.5
                // passes while 0 and -1 fail.
                require(notice.items.all { it.itemId > 0L && it.detailId > 0L && it.quantity.signum() > 0 })
                // A null batch time passes because null != false; only a present time at or below
                // zero fails.
                require(notice.items.all { it.batchCreatedAtMillis?.let { time -> time > 0L } != false })
                // operationId may be null but not blank.
                require(notice.operationId?.isNotBlank() != false)
            }
        }

        // singleOrNull gives null when no entry, or more than one entry, has this storage value,
        // and requireNotNull then throws IllegalArgumentException.
        private fun process(value: String): OrderGoodsKdsProcess =
            requireNotNull(OrderGoodsKdsProcess.entries.singleOrNull { it.storageValue == value })
    }
}
