/*
 * Pulls order, payment and process ids, a transaction id, a payment source, a status and an event
 * name out of a backend push message whose content is JSON text. Each resolver parses the content
 * through contentObject, which unwraps a nested payload object, then walks an ordered list of
 * candidate field names and keeps the first usable value. Some resolvers also consult
 * message.dataId, and each puts it at a different point in its fallback order. The object holds no
 * mutable state, so the resolvers can be called in any order.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.network.push.BackendPushMessage

object BackendPushPayloadResolver {
    /**
     * Checked in this order, and the first field holding an object or a JSON-parseable string
     * becomes the payload.
     */
    private val payloadFieldNames = listOf("data", "body", "content", "result")
    private val orderIdFieldNames = listOf("orderId", "order_id")
    private val fallbackOrderIdFieldNames = listOf("id", "targetId")
    private val paymentOrderIdFieldNames = listOf("orderId", "order_id", "targetId")
    private val paymentIdFieldNames = listOf("paymentId", "payment_id", "id")
    private val paymentTransactionIdFieldNames = listOf("transactionId", "transaction_id", "invoiceNum", "payNo")
    private val processIdFieldNames = listOf("detailId", "processId", "id")
    private val statusFieldNames = listOf("payStatus", "paymentStatus", "transactionState", "status", "result")
    private val eventFieldNames = listOf("event", "eventType", "operation", "command", "cmd", "action")

    fun resolveOrderId(message: BackendPushMessage): Long? {
        val payload = contentObject(message)
        payload?.let { object_ ->
            positiveLong(object_, orderIdFieldNames)?.let { return it }
        }
        // The order is content orderId fields, then dataId, then the generic id or targetId
        // fields. For example, content {"id":5} with dataId "9" gives 9, because id is only a last
        // resort.
        return message.dataId.toPositiveLongOrNull()
            ?: payload?.let { object_ ->
                positiveLong(object_, fallbackOrderIdFieldNames)
            }
    }

    fun resolvePaymentOrderId(message: BackendPushMessage): Long? {
        return contentObject(message)?.let { object_ ->
            positiveLong(object_, paymentOrderIdFieldNames)
        }
    }

    fun resolvePaymentId(message: BackendPushMessage): Long? {
        // The generic "id" field is tried here before dataId, unlike in resolveOrderId, where
        // dataId comes first.
        contentObject(message)?.let { object_ ->
            positiveLong(object_, paymentIdFieldNames)?.let { return it }
        }
        return message.dataId.toPositiveLongOrNull()
    }

    fun resolvePaymentTransactionId(message: BackendPushMessage): String? {
        val object_ = contentObject(message) ?: return null
        return paymentTransactionIdFieldNames
            .firstNotNullOfOrNull { name -> object_.getString(name)?.trim()?.takeIf { it.isNotBlank() } }
    }

    fun resolvePaymentSource(message: BackendPushMessage): String? {
        return contentObject(message)
            ?.getString("source")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.uppercase()
    }

    fun resolveProcessId(message: BackendPushMessage): Long? {
        // dataId wins over the content fields here, the reverse of resolvePaymentId.
        return message.dataId.toPositiveLongOrNull()
            ?: contentObject(message)?.let { object_ ->
                positiveLong(object_, processIdFieldNames)
            }
    }

    /**
     * Returns an empty string, not null, when the content is missing or no status field is
     * non-blank. Case is kept as sent.
     */
    fun resolveStatus(message: BackendPushMessage): String {
        return contentObject(message)
            ?.run {
                statusFieldNames
                    .firstNotNullOfOrNull { name -> getString(name)?.trim()?.takeIf { it.isNotBlank() } }
            }
            .orEmpty()
    }

    /**
     * Never empty unless action.name is. It falls back to target, then api, then the action enum
     * name when the content names no event.
     */
    fun resolveOrderEvent(message: BackendPushMessage): String {
        return contentObject(message)
            ?.run {
                eventFieldNames
                    .firstNotNullOfOrNull { name -> getString(name)?.trim()?.takeIf { it.isNotBlank() } }
            }
            ?: message.target.takeIf { it.isNotBlank() }
            ?: message.api.takeIf { it.isNotBlank() }
            ?: message.action.name
    }

    private fun contentObject(message: BackendPushMessage): JSONObject? {
        return contentObject(message.content)
    }

    // Parses the raw content and unwraps a nested payload object when one is present.
    private fun contentObject(content: String): JSONObject? {
        val text = content.trim()
        // Blank content yields null before any parse is attempted.
        if (text.isBlank()) return null
        // A parse that throws is turned into null rather than propagating to the caller.
        return runCatching { JSON.parseObject(text) }
            .getOrNull()
            ?.unwrapPayloadObject()
    }

    private fun JSONObject.unwrapPayloadObject(): JSONObject {
        payloadFieldNames.forEach { fieldName ->
            val value = get(fieldName)
            if (value is JSONObject) return value
            // A string field that does not parse as a JSON object is skipped, and the next payload
            // name is tried.
            if (value is String) {
                runCatching { JSON.parseObject(value) }.getOrNull()?.let { return it }
            }
        }
        // When no payload field yields an object, the outer object is used, so flat messages
        // resolve too.
        return this
    }

    private fun positiveLong(object_: JSONObject, fieldNames: List<String>): Long? {
        // Numbers are truncated by toLong, so 12.9 becomes 12. Zero or negative values are
        // rejected, and the next field name is tried.
        return fieldNames.firstNotNullOfOrNull { name ->
            when (val value = object_.get(name)) {
                is Number -> value.toLong().takeIf { it > 0L }
                is String -> value.toPositiveLongOrNull()
                else -> null
            }
        }
    }

    // Accepts values such as "123" or "123L" and keeps only positive numbers.
    private fun String.toPositiveLongOrNull(): Long? {
        // " 42L " trims to "42L", the suffix is stripped to "42", and the result is 42. "0" and
        // values beyond the Long range give null.
        return trim()
            .removeSuffix("L")
            .removeSuffix("l")
            .toLongOrNull()
            ?.takeIf { it > 0L }
    }
}
