/*
 * Groups the display state of a daily settlement checkout summary, namely notices, text tips,
 * formula sections and table sections, with an unpaid order count and a member refund amount.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverFormulaSectionUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverNoticeUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableSectionUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTextTipUiState

import java.math.BigDecimal

/**
 * As a data class it gets field-based equality and copy, and BigDecimal keeps the refund amount's
 * decimal digits exact.
 */
internal data class DailySettlementCheckoutStats(
    val notices: List<ShiftHandoverNoticeUiState>,
    val tips: List<ShiftHandoverTextTipUiState>,
    val checkoutSections: List<ShiftHandoverFormulaSectionUiState>,
    val checkoutTables: List<ShiftHandoverTableSectionUiState>,
    val unpaidOrderCount: Int,
    val memberRefundAmount: BigDecimal
)
