/*
 * Builds, serializes and validates the audit snapshot for a whole-order refund. prepare checks the
 * active payments and gets per-payment refund limits from PaymentRefundAmountPolicy. It then
 * either reuses an unfinished previous snapshot or creates a new one. encode and decode convert
 * snapshots to and from fastjson text, and decode enforces the snapshot invariants, so every new
 * snapshot from prepare has passed them.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.math.BigDecimal

object OrderRefundAuditPolicy {

    /**
     * Returns previous unchanged when it is unfinished and covers the same payments, so repeated
     * attempts keep its attemptId and createdAtMillis. Otherwise it builds a fresh snapshot
     * stamped with attemptId and now.
     */
    fun prepare(
        previous: OrderRefundAuditSnapshot?,
        shopId: Long,
        orderId: Long,
        activePayments: List<PaymentRefundAmountPolicy.PaymentSnapshot>,
        recordedChangeAmount: BigDecimal,
        attemptId: String,
        now: Long,
        observedPaymentIds: List<Long> = activePayments.map(PaymentRefundAmountPolicy.PaymentSnapshot::id)
    ): OrderRefundAuditSnapshot {
        require(shopId > 0L)
        require(orderId > 0L)
        require(attemptId.isNotBlank())
        require(activePayments.all { it.id > 0L && it.amount.signum() >= 0 })
        // Payment ids must be unique, because limits and previous payments are looked up by id.
        require(activePayments.map(PaymentRefundAmountPolicy.PaymentSnapshot::id).distinct().size == activePayments.size)

        val limits = PaymentRefundAmountPolicy.refundableAmounts(activePayments, recordedChangeAmount)
        // Sorting by id gives a fixed payment order whatever the input order. requireNotNull
        // throws if the limit map lacks an active payment.
        val payments = activePayments.sortedBy(PaymentRefundAmountPolicy.PaymentSnapshot::id).map { payment ->
            OrderRefundAuditPayment(payment.id, payment.amount, requireNotNull(limits[payment.id]), payment.isCash)
        }

        if (previous != null && previous.completedProcessId == null) {
            require(previous.shopId == shopId && previous.orderId == orderId)
            val previousById = previous.payments.associateBy(OrderRefundAuditPayment::paymentId)
            val activeIds = payments.map(OrderRefundAuditPayment::paymentId).toSet()
            val knownIds = previousById.keys
            // With previous ids {1,2}: active {3} starts a new refund cycle below, active {2,3}
            // fails the check, and active {1,2} is compared field by field.
            if ((activeIds - knownIds).isNotEmpty()) {
                check((activeIds intersect knownIds).isEmpty()) { "整单退款未完成时出现新的收款，需核对退款周期" }
            } else {
                payments.forEach { payment ->
                    val old = requireNotNull(previousById[payment.paymentId])
                    // compareTo ignores scale, so 10.0 and 10.00 count as equal. Any change in the
                    // cash flag, paid amount or limit throws instead of reusing the old range.
                    check(
                        old.isCash == payment.isCash &&
                            old.paidAmount.compareTo(payment.paidAmount) == 0 &&
                            old.refundAmount.compareTo(payment.refundAmount) == 0
                    ) { "整单退款期间支付金额或找零发生变化，需核对原退款范围" }
                }
                // With no active payments the loop checks nothing, so previous is returned as
                // well.
                return previous
            }
        }

        // decode requires every payment id to appear in this list, so a caller-supplied list that
        // omits an active payment makes prepare throw.
        val observedPaymentIds = observedPaymentIds.distinct().sorted()
        // Round-trip through the serialized form so the new snapshot passes the same validation as stored ones
        return decode(
            encode(
                OrderRefundAuditSnapshot(
                    shopId = shopId,
                    orderId = orderId,
                    attemptId = attemptId,
                    payments = payments,
                    observedPaymentIds = observedPaymentIds,
                    refundAmount = payments.fold(BigDecimal.ZERO) { acc, item -> acc + item.refundAmount },
                    createdAtMillis = now
                )
            )
        )
    }

    fun encode(snapshot: OrderRefundAuditSnapshot): String = JSON.toJSONString(
        JSONObject().apply {
            put("shopId", snapshot.shopId)
            put("orderId", snapshot.orderId)
            put("attemptId", snapshot.attemptId)
            put("createdAtMillis", snapshot.createdAtMillis)
            put("completedProcessId", snapshot.completedProcessId)
            put("observedPaymentIds", snapshot.observedPaymentIds)
            // Amounts are stored as plain decimal strings, so decode rebuilds the exact BigDecimal
            // without exponent notation.
            put("refundAmount", snapshot.refundAmount.toPlainString())
            put(
                "payments",
                snapshot.payments.map { payment ->
                    JSONObject().apply {
                        put("paymentId", payment.paymentId)
                        put("paidAmount", payment.paidAmount.toPlainString())
                        put("refundAmount", payment.refundAmount.toPlainString())
                        put("isCash", payment.isCash)
                    }
                }
            )
        }
    )

    fun decode(value: String): OrderRefundAuditSnapshot {
        // Missing numeric keys read as 0 through getLongValue and are then rejected by the
        // positive-id checks below. A missing isCash reads as false.
        val root = requireNotNull(JSON.parseObject(value))
        val snapshot = OrderRefundAuditSnapshot(
            shopId = root.getLongValue("shopId"),
            orderId = root.getLongValue("orderId"),
            attemptId = requireNotNull(root.getString("attemptId")),
            payments = requireNotNull(root.getJSONArray("payments")).map { item ->
                item as JSONObject
                OrderRefundAuditPayment(
                    paymentId = item.getLongValue("paymentId"),
                    paidAmount = BigDecimal(requireNotNull(item.getString("paidAmount"))),
                    refundAmount = BigDecimal(requireNotNull(item.getString("refundAmount"))),
                    isCash = item.getBooleanValue("isCash")
                )
            },
            refundAmount = BigDecimal(requireNotNull(root.getString("refundAmount"))),
            observedPaymentIds = requireNotNull(root.getJSONArray("observedPaymentIds")).map { it.toString().toLong() },
            createdAtMillis = root.getLongValue("createdAtMillis"),
            completedProcessId = root.getLong("completedProcessId")
        )
        require(
            snapshot.shopId > 0L &&
                snapshot.orderId > 0L &&
                snapshot.attemptId.isNotBlank() &&
                snapshot.payments.map { it.paymentId }.distinct().size == snapshot.payments.size &&
                snapshot.observedPaymentIds.all { it > 0L } &&
                snapshot.observedPaymentIds.distinct().size == snapshot.observedPaymentIds.size &&
                snapshot.payments.all { it.paymentId in snapshot.observedPaymentIds }
        )
        // Each refund limit must lie between zero and its paid amount.
        require(
            snapshot.payments.all { item ->
                item.paymentId > 0L &&
                    item.paidAmount.signum() >= 0 &&
                    item.refundAmount.signum() >= 0 &&
                    item.refundAmount <= item.paidAmount
            }
        )
        // The stored total must equal the sum of the payment limits; for example, limits 30.00 and
        // 20.5 require a total of 50.50.
        require(
            snapshot.refundAmount.compareTo(
                snapshot.payments.fold(BigDecimal.ZERO) { acc, item -> acc + item.refundAmount }
            ) == 0
        )
        return snapshot
    }
}
