/*
 * Derives an order's aggregate payment state from its payment records, with every amount
 * comparison allowing a tolerance of 0.001 by default. summarize keeps PAID and REFUND records and
 * sums the positive PAID amounts. It passes that sum to resolveStatus along with a flag that is
 * set when refunds exist but no PAID record does, and it also joins the pay types.
 * resolveDisplayStatus and resolveRecordedStatus are separate status rules for display and for
 * persistence; the recorded rule wraps resolveStatus and adds one extra check for unsettled
 * orders.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus
import java.math.BigDecimal

/**
 * 订单支付聚合判断规则。
 */
object OrderPaymentSummaryPolicy {

    /** 默认用于金额比较的容差。 */
    private val DEFAULT_EPSILON: BigDecimal = BigDecimal("0.001")

    /**
     * 判断当前订单是否仍存在“有效已支付记录”（状态为 PAID 的记录）。
     */
    fun hasActivePaidPayment(payments: List<OrderPaymentEntity>): Boolean {
        return activePaidPayments(payments).isNotEmpty()
    }

    /**
     * 过滤出状态为 PAID 的支付记录。
     */
    private fun activePaidPayments(payments: List<OrderPaymentEntity>): List<OrderPaymentEntity> {
        // Records are matched on the PayStatus that fromValue maps from the raw payStatus string,
        // so records whose status does not map to PAID are left out.
        return payments.filter { payment -> PayStatus.fromValue(payment.payStatus) == PayStatus.PAID }
    }

    /**
     * 有支付明细时按明细计算净实收，否则沿用已存的实收金额。
     */
    internal fun projectedActualAmount(
        storedActual: BigDecimal?,
        payments: List<OrderPaymentEntity>,
    ): BigDecimal? {
        if (payments.isEmpty()) {
            // Returns the stored value unchanged, including null, when there are no payment
            // records.
            return storedActual
        }
        return OrderPaymentAmountFacts.netReceived(payments)
    }

    /**
     * 汇总支付流水。
     *
     * 返回值里的 [OrderPaymentSummary.paidAmount] 只统计 PAID 记录的正向金额；
     * 没有已支付记录但存在退款记录时，视为全部已支付记录都已退款。
     */
    fun summarize(
        payments: List<OrderPaymentEntity>,
        payableAmount: BigDecimal,
        epsilon: BigDecimal = DEFAULT_EPSILON,
    ): OrderPaymentSummary {
        val refundPayments = payments.filter { payment ->
            PayStatus.fromValue(payment.payStatus) == PayStatus.REFUND
        }
        val paidPayments = activePaidPayments(payments)
        // Null and negative totals count as zero, so totals 30, -5 and null sum to 30.
        val paidAmount = paidPayments.fold(BigDecimal.ZERO) { total, payment ->
            total.add(payment.totalAmount?.max(BigDecimal.ZERO) ?: BigDecimal.ZERO)
        }
        // This is false for an empty list, because it needs at least one REFUND record and no PAID
        // record.
        val allPaidRecordsRefunded = paidPayments.isEmpty() && refundPayments.isNotEmpty()
        val aggregatePaymentStatus = resolveStatus(
            netPaidAmount = paidAmount,
            payableAmount = payableAmount,
            allPaidRecordsRefunded = allPaidRecordsRefunded,
            epsilon = epsilon,
        )

        return OrderPaymentSummary(
            status = aggregatePaymentStatus,
            netPaidAmount = paidAmount,
            payTypes = aggregatePayTypes(payments),
        )
    }

    /**
     * 根据已实收金额和订单应收金额解析订单整体支付状态。
     *
     * 全部已支付记录都被退款冲掉时视为 `refunded`。
     */
    fun resolveStatus(
        netPaidAmount: BigDecimal,
        payableAmount: BigDecimal,
        allPaidRecordsRefunded: Boolean = false,
        epsilon: BigDecimal = DEFAULT_EPSILON,
    ): OrderAggregatePaymentStatus {
        // Checked before the payable check, so a fully refunded order with zero payable still
        // resolves to REFUNDED.
        if (allPaidRecordsRefunded && netPaidAmount <= epsilon) {
            return OrderAggregatePaymentStatus.REFUNDED
        }

        // A payable at or below epsilon counts as paid whatever was received, for example payable
        // 0 with nothing paid.
        if (payableAmount <= epsilon) {
            return OrderAggregatePaymentStatus.PAID
        }
        if (netPaidAmount <= epsilon) {
            return OrderAggregatePaymentStatus.UNPAID
        }
        // With payable 100, a paid amount of 99.9995 plus 0.001 reaches 100.0005, which gives
        // PAID; a paid amount of 99.99 gives PARTIALLY_PAID.
        return if (netPaidAmount + epsilon >= payableAmount) {
            OrderAggregatePaymentStatus.PAID
        } else {
            OrderAggregatePaymentStatus.PARTIALLY_PAID
        }
    }

    /**
     * 按应收剩余金额解析展示层使用的聚合支付状态。
     *
     * 结果为 `unpaid / partially_paid / paid` 之一。
     */
    fun resolveDisplayStatus(
        netPaidAmount: BigDecimal,
        payableAmount: BigDecimal,
        epsilon: BigDecimal = DEFAULT_EPSILON,
    ): OrderAggregatePaymentStatus {
        // An overpayment makes the remainder negative, which falls into PAID; this rule never
        // returns REFUNDED.
        val remainAmount = payableAmount - netPaidAmount
        if (payableAmount <= epsilon || remainAmount <= epsilon) {
            return OrderAggregatePaymentStatus.PAID
        }
        return if (netPaidAmount <= epsilon) {
            OrderAggregatePaymentStatus.UNPAID
        } else {
            OrderAggregatePaymentStatus.PARTIALLY_PAID
        }
    }

    /**
     * 按“未付/部分付/结清”解析当前该落库的聚合支付状态。
     *
     * 除了比较净实收与应收金额之外，还做一次兜底：
     * - 净实收为零、没有有效已支付记录且订单未结算时，不把订单聚合态写成 `paid`，而是 `unpaid`。
     */
    fun resolveRecordedStatus(
        netPaidAmount: BigDecimal,
        payableAmount: BigDecimal,
        lifecycleStatus: OrderLifecycleStatus,
        hasPaidPaymentRecord: Boolean,
        allPaidRecordsRefunded: Boolean = false,
        epsilon: BigDecimal = DEFAULT_EPSILON,
    ): OrderAggregatePaymentStatus {
        val resolvedStatus = resolveStatus(
            netPaidAmount = netPaidAmount,
            payableAmount = payableAmount,
            allPaidRecordsRefunded = allPaidRecordsRefunded,
            epsilon = epsilon,
        )

        // This mainly catches the zero-payable PAID result from resolveStatus when nothing was
        // paid and the order is not SETTLE.
        if (
            resolvedStatus == OrderAggregatePaymentStatus.PAID &&
            netPaidAmount <= epsilon &&
            !hasPaidPaymentRecord &&
            lifecycleStatus != OrderLifecycleStatus.SETTLE
        ) {
            return OrderAggregatePaymentStatus.UNPAID
        }

        return resolvedStatus
    }

    /**
     * 按出现顺序聚合有效已支付记录的支付方式（忽略大小写去重），以逗号连接；没有时返回 null。
     */
    fun aggregatePayTypes(payments: List<OrderPaymentEntity>): String? {
        val ordered = linkedSetOf<String>()
        val items = mutableListOf<String>()

        activePaidPayments(payments).forEach { payment ->
            val payType = payment.payType?.trim().orEmpty()
            if (payType.isEmpty()) return@forEach

            val normalized = payType.lowercase()
            // add returns false for a repeated lowercase key, so the first spelling wins: Card,
            // card and CASH become "Card,CASH".
            if (!ordered.add(normalized)) return@forEach
            items.add(payType)
        }

        // takeIf turns the empty join into null when no PAID record has a non-blank pay type.
        return items.joinToString(",").takeIf { it.isNotEmpty() }
    }
}
