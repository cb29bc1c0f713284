/*
 * Builds the per-payment-type totals for a shift handover. Each `add` folds one
 * `HandoverPaymentScopeAccounting` into the business receipt, refund and change sums, and
 * `addMemberRecharge` feeds the VIP receipt side one amount at a time. The net properties are
 * recomputed from the running sums on every read, so they reflect every call made so far.
 * `toReportPayment` emits the net business and VIP figures, while `toReportPaymentDetail` emits
 * the gross business receipt, refund and change sums; both are normally built from the same
 * instance once all adds are done.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.handover.HandoverPaymentDetailRequest
import com.selvero.xyxpos.core.data.handover.HandoverPaymentRequest
import com.selvero.xyxpos.core.data.payment.PaymentChannelIdentity
import java.math.BigDecimal

internal class HandoverCashierPaymentAccumulator(
    val typeCode: String,
    val methodName: String,
    val methodNameResId: Int?,
) {
    var businessReceiptCount = 0
        private set
    var businessRefundCount = 0
        private set
    var vipReceiptCount = 0
        private set
    var vipRefundCount = 0
        private set
    var businessReceiptAmount: BigDecimal = BigDecimal.ZERO
        private set
    var businessRefundAmount: BigDecimal = BigDecimal.ZERO
        private set
    var vipReceiptAmount: BigDecimal = BigDecimal.ZERO
        private set
    var vipRefundAmount: BigDecimal = BigDecimal.ZERO
        private set
    var businessChangeAmount: BigDecimal = BigDecimal.ZERO
        private set

    /**
     * Receipts minus refunds minus change given out. For example, receipts 100, refunds 20 and
     * change 5 give 75. Unlike the counts, this is not clamped and can go negative.
     */
    val businessNetAmount: BigDecimal
        get() = businessReceiptAmount
            .subtract(businessRefundAmount)
            .subtract(businessChangeAmount)

    /**
     * Clamped at zero, so 2 receipts and 3 refunds report 0 rather than -1. That case can arise
     * because a refund whose original receipt is out of scope adds a refund count but no receipt
     * count.
     */
    val businessNetCount: Int
        get() = (businessReceiptCount - businessRefundCount).coerceAtLeast(0)

    /**
     * The VIP side has no change term, unlike businessNetAmount.
     */
    val vipNetAmount: BigDecimal
        get() = vipReceiptAmount.subtract(vipRefundAmount)

    val vipNetCount: Int
        get() = (vipReceiptCount - vipRefundCount).coerceAtLeast(0)

    val totalNetAmount: BigDecimal
        get() = businessNetAmount.add(vipNetAmount)

    fun isCashMethod(): Boolean = PaymentChannelIdentity.isCash(typeCode)

    /**
     * Adds all five business fields from one scope record. Because this is plain addition, the
     * order of calls does not change the totals.
     */
    fun add(accounting: HandoverPaymentScopeAccounting) {
        businessReceiptAmount = businessReceiptAmount.add(accounting.receiptAmount)
        businessReceiptCount += accounting.receiptCount
        businessRefundAmount = businessRefundAmount.add(accounting.refundAmount)
        businessRefundCount += accounting.refundCount
        businessChangeAmount = businessChangeAmount.add(accounting.changeAmount)
    }

    /**
     * The raw amount goes through `normalizeShiftHandoverRechargeAmount` first. A result of zero
     * is dropped entirely, so it neither adds to the amount nor counts as a receipt.
     */
    fun addMemberRecharge(amount: BigDecimal) {
        val normalized = normalizeShiftHandoverRechargeAmount(amount)
        if (normalized.signum() != 0) {
            vipReceiptAmount = vipReceiptAmount.add(normalized)
            vipReceiptCount += 1
        }
    }

    /**
     * Reports net values: business net includes the change deduction, and counts are clamped at
     * zero.
     */
    fun toReportPayment(
        id: Long,
        handoverId: Long,
        createBy: String,
        createTime: String,
    ): HandoverPaymentRequest =
        HandoverPaymentRequest(
            createBy = createBy,
            createTime = createTime,
            id = id,
            handoverId = handoverId,
            typeCode = typeCode,
            amount = businessNetAmount,
            count = businessNetCount,
            vipAmount = vipNetAmount,
            vipCount = vipNetCount,
        )

    /**
     * Reports the gross business sums separately, with no VIP figures, so receipts, refunds and
     * change can be read apart.
     */
    fun toReportPaymentDetail(
        id: Long,
        handoverId: Long,
        createBy: String,
        createTime: String,
    ): HandoverPaymentDetailRequest =
        HandoverPaymentDetailRequest(
            createBy = createBy,
            createTime = createTime,
            id = id,
            handoverId = handoverId,
            typeCode = typeCode,
            amount = businessReceiptAmount,
            count = businessReceiptCount,
            refundAmount = businessRefundAmount,
            refundCount = businessRefundCount,
            changeAmount = businessChangeAmount,
        )
}
