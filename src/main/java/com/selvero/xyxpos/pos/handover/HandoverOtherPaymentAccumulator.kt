/*
 * Builds non-cashier payment totals for a handover, split into scan and kiosk scopes. Each scope
 * keeps its own receipt, refund and change sums, fed by `addScan` or `addKiosk` from
 * `HandoverPaymentScopeAccounting` records. The change sums are private and appear only through
 * the scope net amounts. `toReportOtherPayment` reports only the two scope nets and their clamped
 * counts.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.handover.HandoverOtherPaymentRequest
import java.math.BigDecimal

internal class HandoverOtherPaymentAccumulator(
    val typeCode: String,
    val methodName: String,
    val methodNameResId: Int?,
) {
    var kioskReceiptCount = 0
        private set
    var kioskRefundCount = 0
        private set
    var scanReceiptCount = 0
        private set
    var scanRefundCount = 0
        private set
    var scanReceiptAmount: BigDecimal = BigDecimal.ZERO
        private set
    var scanRefundAmount: BigDecimal = BigDecimal.ZERO
        private set
    var kioskReceiptAmount: BigDecimal = BigDecimal.ZERO
        private set
    var kioskRefundAmount: BigDecimal = BigDecimal.ZERO
        private set
    private var scanChangeAmount: BigDecimal = BigDecimal.ZERO
    private var kioskChangeAmount: BigDecimal = BigDecimal.ZERO

    /**
     * For example, scan receipts 80, refunds 10 and change 2 give 68. The result is not clamped
     * and may be negative.
     */
    val scanNetAmount: BigDecimal
        get() = scanReceiptAmount
            .subtract(scanRefundAmount)
            .subtract(scanChangeAmount)

    /**
     * Clamped at zero, because refunds can be counted without a matching receipt in the same
     * scope.
     */
    val scanNetCount: Int
        get() = (scanReceiptCount - scanRefundCount).coerceAtLeast(0)

    val kioskNetAmount: BigDecimal
        get() = kioskReceiptAmount
            .subtract(kioskRefundAmount)
            .subtract(kioskChangeAmount)

    val kioskNetCount: Int
        get() = (kioskReceiptCount - kioskRefundCount).coerceAtLeast(0)

    /**
     * Each scope net already has its own change deducted, so change is not subtracted again here.
     */
    val netAmount: BigDecimal
        get() = scanNetAmount.add(kioskNetAmount)

    /**
     * The caller chooses the scope. Passing the same record to both `addScan` and `addKiosk` would
     * count it twice.
     */
    fun addScan(accounting: HandoverPaymentScopeAccounting) {
        scanReceiptAmount = scanReceiptAmount.add(accounting.receiptAmount)
        scanReceiptCount += accounting.receiptCount
        scanRefundAmount = scanRefundAmount.add(accounting.refundAmount)
        scanRefundCount += accounting.refundCount
        scanChangeAmount = scanChangeAmount.add(accounting.changeAmount)
    }

    fun addKiosk(accounting: HandoverPaymentScopeAccounting) {
        kioskReceiptAmount = kioskReceiptAmount.add(accounting.receiptAmount)
        kioskReceiptCount += accounting.receiptCount
        kioskRefundAmount = kioskRefundAmount.add(accounting.refundAmount)
        kioskRefundCount += accounting.refundCount
        kioskChangeAmount = kioskChangeAmount.add(accounting.changeAmount)
    }

    fun toReportOtherPayment(
        id: Long,
        handoverId: Long,
        createBy: String,
        createTime: String,
    ): HandoverOtherPaymentRequest =
        HandoverOtherPaymentRequest(
            createBy = createBy,
            createTime = createTime,
            id = id,
            handoverId = handoverId,
            typeCode = typeCode,
            scanAmount = scanNetAmount,
            scanCount = scanNetCount,
            kioskAmount = kioskNetAmount,
            kioskCount = kioskNetCount,
        )
}
