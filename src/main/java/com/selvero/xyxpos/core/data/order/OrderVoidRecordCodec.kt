/*
 * Stores, checks and rewrites the JSON records that mark a voided order as deleted, one key per
 * shop and order id. decode parses a row, checks it through order(), and wraps the order in a sync
 * bundle with no items and at most one backend acknowledgement built from confirmedAtMillis.
 * decodeAll does the same for many rows. confirmedValue rewrites a stored record once a matching
 * confirmation arrives. On any parse or check failure the raw input is logged and the error
 * rethrown, but cancellation passes through unlogged.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

object OrderVoidRecordCodec {

    /**
     * For shop 7 and order 42 this gives "order_void_confirmed:7:42". order() reads the order id
     * back from the text after the last colon, so the order id must stay the final segment.
     */
    fun key(shopId: Long, orderId: Long): String =
        "order_void_confirmed:$shopId:$orderId"

    fun decode(shopId: Long, row: CoreKeyValueEntity): OrderSyncBundle =
        try {
            val value = JSON.parseObject(row.value)
            val order = order(shopId, row, value)
            OrderSyncBundle(
                order = order,
                items = emptyList(),
                processPersistence = OrderProcessPersistenceSnapshot(
                    backendAcknowledgements = listOfNotNull(
                        voidBackendAcknowledgement(
                            shopId,
                            requireNotNull(order.id),
                            order.revision,
                            order.reported,
                            value.getLongValue("confirmedAtMillis")
                        )
                    )
                )
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic handler so it is not logged as a read
            // failure.
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                "OrderSyncFact",
                "附属事实读取失败 shopId=$shopId raw=${JSON.toJSONString(row)}",
                e
            )
            throw e
        }

    fun decodeAll(
        shopId: Long,
        rows: List<CoreKeyValueEntity>
    ): Map<Long, OrderSyncBundle> {
        val result = mutableMapOf<Long, OrderSyncBundle>()
        rows.forEach { row ->
            val bundle = decode(shopId, row)
            // A later row with the same order id overwrites an earlier one in the map.
            result[requireNotNull(bundle.order.id)] = bundle
        }
        return result
    }

    fun confirmedValue(
        row: CoreKeyValueEntity,
        confirmation: OrderBackendAcknowledgementEntity
    ): String? {
        val shopId = confirmation.deptId
        val context = mapOf("row" to row, "confirmation" to confirmation)
        return try {
            // Returns null when the stored revision differs from the confirmation or its time is
            // not positive. A null stored revision counts as 0, so a confirmation with revision 0
            // matches it.
            require(row.key == key(confirmation.deptId, confirmation.orderId))
            val value = JSON.parseObject(row.value)
            val order = order(confirmation.deptId, row, value)
            if (
                (order.revision ?: 0).toLong() != confirmation.revision ||
                confirmation.confirmedAtMillis <= 0L
            ) {
                null
            } else {
                // The order is stored again with reported set to true, next to the confirmation
                // time.
                value["order"] = order.copy(reported = true)
                value["confirmedAtMillis"] = confirmation.confirmedAtMillis
                value.toJSONString()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                "OrderSyncFact",
                "附属事实读取失败 shopId=$shopId " +
                    "raw=${JSON.toJSONString(context)}",
                e
            )
            throw e
        }
    }

    // Validates that the stored record belongs to the given shop and holds a voided order.
    private fun order(shopId: Long, row: CoreKeyValueEntity, value: JSONObject): OrderInfoEntity {
        // A non-numeric suffix throws NumberFormatException, which the callers' catch blocks log
        // and rethrow.
        val orderId = row.key.substringAfterLast(':').toLong()
        // Building the key again rejects rows whose shop segment or prefix does not match exactly.
        require(shopId > 0L && orderId > 0L && row.key == key(shopId, orderId))
        val order = OrderInfoJsonCodec.decode(value.getJSONObject("order"))
        require(order.id == orderId && order.deptId == shopId && order.orderStatus == "VOID")
        return order
    }
}
