/*
 * Chooses the action type for a backend push message. An explicit action always wins. Otherwise
 * only PAYMENT messages whose source is a listed gateway are mapped, by their uppercased status.
 * The content may arrive as a JSONObject or as JSON text, and the status and source lookups each
 * parse it again and unwrap the same nested payload fields.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.network.push.BackendPushActionType
import com.selvero.xyxpos.core.network.push.BackendPushMessageType

internal object BackendPushPaymentProtocol {
    private val payloadFieldNames = listOf("data", "body", "content", "result")
    private val statusFieldNames = listOf("payStatus", "paymentStatus", "transactionState", "status", "result")
    private val paidStatuses = setOf("PAID", "PAY", "SUCCESS", "SUCCEEDED", "SETTLED")
    private val processingStatuses = setOf("WAIT", "PENDING", "PROCESSING", "PAYING")
    private val refundedStatuses = setOf("REFUND", "REFUNDED")
    private val cancelledStatuses = setOf("CANCEL", "CANCELED", "CANCELLED", "UNPAID", "EXPIRED")
    private val failedStatuses = setOf("FAIL", "FAILED", "ERROR", "REFUSED")
    private val paymentGatewaySources = setOf("QRIS_V1", "CDCP_V1")

    fun resolveAction(
        type: BackendPushMessageType,
        explicitAction: String?,
        content: Any?,
    ): BackendPushActionType? {
        // An explicit action that fromValue recognises is returned for any message type, without
        // checking the content.
        BackendPushActionType.fromValue(explicitAction)?.let { return it }
        if (type != BackendPushMessageType.PAYMENT) return null

        // Only payment gateway notifications are mapped from their status.
        val source = gatewaySource(content)
        // A missing or unknown source becomes "" or an unlisted value, so the message gets no
        // action.
        if (source !in paymentGatewaySources) return null

        // For example, source "qris_v1" with status "success" is uppercased to SUCCESS and gives
        // SETTLE. A blank status gives "", which matches no set and yields null. Refunds only
        // trigger a REFRESH.
        return when (paymentStatus(content)) {
            in paidStatuses -> BackendPushActionType.SETTLE
            in cancelledStatuses -> BackendPushActionType.CANCEL
            in failedStatuses -> BackendPushActionType.REFUSE
            in processingStatuses, in refundedStatuses -> BackendPushActionType.REFRESH
            else -> null
        }
    }

    private fun paymentStatus(value: Any?): String {
        // Uppercasing makes the status sets match whatever case the gateway sends.
        val object_ = contentObject(value)?.unwrapPayloadObject() ?: return ""
        return statusFieldNames
            .firstNotNullOfOrNull { name -> object_.getString(name)?.trim()?.takeIf { it.isNotBlank() } }
            .orEmpty()
            .uppercase()
    }

    private fun gatewaySource(value: Any?): String {
        val object_ = contentObject(value)?.unwrapPayloadObject() ?: return ""
        return object_.getString("source")
            ?.trim()
            .orEmpty()
            .uppercase()
    }

    private fun contentObject(value: Any?): JSONObject? {
        // Text is trimmed and parsed, and a failed parse gives null. Content of any other type is
        // not inspected.
        return when (value) {
            is JSONObject -> value
            is String -> runCatching { JSON.parseObject(value.trim()) }.getOrNull()
            else -> null
        }
    }

    private fun JSONObject.unwrapPayloadObject(): JSONObject {
        payloadFieldNames.forEach { fieldName ->
            when (val nestedValue = get(fieldName)) {
                is JSONObject -> return nestedValue
                is String -> runCatching { JSON.parseObject(nestedValue) }.getOrNull()?.let { return it }
            }
        }
        // Without a nested payload the outer object is searched directly.
        return this
    }
}
