/*
 * Carries one shift's handover totals as paired amounts and counts for business receipts, member
 * recharges, receipts, refunds, scan and kiosk payments, plus a net received amount, for printing.
 * EMPTY supplies an all-zero starting value.
 */
package com.selvero.xyxpos.pos.handover

import java.math.BigDecimal

internal data class ShiftHandoverPrintSummary(
    val businessReceiptAmount: BigDecimal,
    val businessReceiptCount: Int,
    val memberRechargeAmount: BigDecimal,
    val memberRechargeCount: Int,
    val receiptAmount: BigDecimal,
    val receiptCount: Int,
    val refundAmount: BigDecimal,
    val refundCount: Int,
    val netReceivedAmount: BigDecimal,
    val scanAmount: BigDecimal,
    val scanCount: Int,
    val kioskAmount: BigDecimal,
    val kioskCount: Int
) {
    companion object {
        /**
         * A single shared all-zero instance; since every field is a val, callers derive changed
         * totals with copy() rather than altering it.
         */
        val EMPTY = ShiftHandoverPrintSummary(
            businessReceiptAmount = BigDecimal.ZERO,
            businessReceiptCount = 0,
            memberRechargeAmount = BigDecimal.ZERO,
            memberRechargeCount = 0,
            receiptAmount = BigDecimal.ZERO,
            receiptCount = 0,
            refundAmount = BigDecimal.ZERO,
            refundCount = 0,
            netReceivedAmount = BigDecimal.ZERO,
            scanAmount = BigDecimal.ZERO,
            scanCount = 0,
            kioskAmount = BigDecimal.ZERO,
            kioskCount = 0
        )
    }
}
