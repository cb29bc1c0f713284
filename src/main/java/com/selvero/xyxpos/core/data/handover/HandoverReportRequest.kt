/*
 * Holds one shift's handover report as an immutable value: who and where it comes from, its time
 * strings, cash and payment totals as BigDecimal, and three lists of payment rows.
 */
package com.selvero.xyxpos.core.data.handover

import java.math.BigDecimal

/**
 * No field is checked here, and data-class equality uses BigDecimal.equals, so 1.0 and 1.00 count
 * as different.
 */
data class HandoverReportRequest(
    val sourceSn: String,
    val sourceShiftId: String,
    val deviceId: Long,
    val deviceSn: String,
    val empId: Long,
    val deptId: Long,
    val createTime: String,
    val beginTime: String,
    val endTime: String,
    val cashReserve: BigDecimal,
    val cash: BigDecimal,
    val cashierPayment: BigDecimal,
    val otherPayment: BigDecimal,
    val expectedCashReserve: BigDecimal,
    val expectedCashPayment: BigDecimal,
    val actualCashPayment: BigDecimal,
    val memberBalancePayAmount: BigDecimal,
    val memberBalanceRefundAmount: BigDecimal,
    val unsettledOrderCount: Int,
    val payments: List<HandoverPaymentRequest>,
    val paymentDetails: List<HandoverPaymentDetailRequest>,
    val otherPayments: List<HandoverOtherPaymentRequest>,
)
