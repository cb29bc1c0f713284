/*
 * Carries a self-service paid bill as a prefixed JSON string in a print request payload, binding
 * shop id, order id and settlement payment lines. encode writes the data and decode reads it back.
 * decode checks the stored shop and order against the request before it rebuilds any payment line.
 */
package com.selvero.xyxpos.core.print.request

import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * 自助已支付订单的账单打印载体。
 *
 * 载体绑定 shop/order/payment。
 */
object SelfPaidBillPrintPayload {
    /**
     * Strings starting with this marker are claimed as paid-bill payloads; any other payload makes
     * decode return null.
     */
    private const val PREFIX = "__self_paid_bill__:"

    fun isPayload(payload: Any?): Boolean {
        return payload is String && payload.startsWith(PREFIX)
    }

    fun encode(
        shopId: Long,
        orderId: Long,
        payments: List<OrderSettlementPaymentLine>,
    ): String {
        require(shopId > 0L && orderId > 0L)

        // distinctBy keeps the first line for each paymentId, and a null paymentId throws before
        // any JSON is built.
        val normalizedPayments = payments
            .distinctBy { payment -> requireNotNull(payment.paymentId) }
            .map { payment ->
                val paymentId = requireNotNull(payment.paymentId)
                require(paymentId > 0L && payment.amount >= BigDecimal.ZERO)
                // toPlainString writes amounts without exponent notation, for example 1E+2 becomes
                // "100", and decode parses them back with BigDecimal(String).
                JSONObject()
                    .put("paymentId", paymentId)
                    .put("label", payment.label)
                    .put("amount", payment.amount.toPlainString())
            }
        return PREFIX + JSONObject()
            .put("shopId", shopId)
            .put("orderId", orderId)
            .put("payments", JSONArray(normalizedPayments))
    }

    fun decode(
        request: PrintRequest,
        shopId: Long,
    ): List<OrderSettlementPaymentLine>? {
        // Non-string or unprefixed payloads return null rather than throwing, so other document
        // payloads pass through untouched.
        if (!isPayload(request.payload)) return null

        val json = JSONObject((request.payload as String).removePrefix(PREFIX))
        // 载体的门店和订单必须与打印请求一致
        val sourceId = request.sourceId
        // Only a BILL request whose sourceId equals the stored orderId, and whose caller shop
        // equals the stored shopId, is accepted.
        require(
            request.documentType == PrinterDocumentType.BILL &&
                shopId > 0L &&
                json.getLong("shopId") == shopId &&
                sourceId != null &&
                sourceId > 0L &&
                json.getLong("orderId") == sourceId
        ) { "自助已收款小票身份不匹配 shopId=$shopId request=$request" }

        val paymentsJson = json.getJSONArray("payments")
        val payments = (0 until paymentsJson.length()).map { index ->
            val item = paymentsJson.getJSONObject(index)
            OrderSettlementPaymentLine(
                paymentId = item.getLong("paymentId"),
                label = item.getString("label"),
                amount = BigDecimal(item.getString("amount")),
            ).also { payment ->
                val paymentId = requireNotNull(payment.paymentId)
                require(paymentId > 0L && payment.amount >= BigDecimal.ZERO)
            }
        }
        // Duplicate payment ids in a stored payload are rejected here, while encode drops them.
        require(payments.map { it.paymentId }.distinct().size == payments.size)
        return payments
    }
}
