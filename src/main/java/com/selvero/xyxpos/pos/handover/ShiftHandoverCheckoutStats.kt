package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.handover.HandoverOtherPaymentRequest
import com.selvero.xyxpos.core.data.handover.HandoverPaymentDetailRequest
import com.selvero.xyxpos.core.data.handover.HandoverPaymentRequest
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverFormulaSectionUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverNoticeUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableSectionUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTextTipUiState
import java.math.BigDecimal

/**
 * Money fields are BigDecimal, and data-class equality uses BigDecimal.equals, which also compares
 * scale, so 1.0 and 1.00 make two otherwise equal stats differ. The id sets keep each id once,
 * however often it is added. The two member-balance amounts default to zero when a caller leaves
 * them out.
 */
internal data class ShiftHandoverCheckoutStats(
    val totalPayment: BigDecimal,
    val cashierPayment: BigDecimal,
    val otherPayment: BigDecimal,
    val cashReserve: BigDecimal,
    val cashPayment: BigDecimal,
    val originalHandoverCash: BigDecimal,
    val handoverCash: BigDecimal,
    val memberBalanceAmount: BigDecimal,
    val memberRefundAmount: BigDecimal,
    val unpaidOrderCount: Int,
    val notices: List<ShiftHandoverNoticeUiState>,
    val tips: List<ShiftHandoverTextTipUiState>,
    val checkoutSections: List<ShiftHandoverFormulaSectionUiState>,
    val checkoutTables: List<ShiftHandoverTableSectionUiState>,
    val reportPayments: List<HandoverPaymentRequest>,
    val reportPaymentDetails: List<HandoverPaymentDetailRequest>,
    val reportOtherPayments: List<HandoverOtherPaymentRequest>,
    val printSummary: ShiftHandoverPrintSummary,
    val syncOrderIds: Set<Long>,
    val trackedOrderIds: Set<Long>,
    val trackedPaymentIds: Set<Long>,
    val trackedRechargeRecordIds: Set<Long>,
    val memberBalancePayAmount: BigDecimal = BigDecimal.ZERO,
    val memberBalanceRefundAmount: BigDecimal = BigDecimal.ZERO,
)
