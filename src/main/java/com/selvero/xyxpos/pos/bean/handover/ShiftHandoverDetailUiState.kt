/*
 * Holds in one immutable value what a shift handover detail view shows: the settling user, the
 * period, notices, tips, checkout formulas and tables, the business, discount, sales, member and
 * operation sections, and loading flags. As a data class it gets value equality and copy, so a new
 * state can repeat every field but the changed ones.
 */
package com.selvero.xyxpos.pos.bean.handover

import java.math.BigDecimal

data class ShiftHandoverDetailUiState(
    val settleUserName: String,
    val periodText: String,
    val notices: List<ShiftHandoverNoticeUiState>,
    val tips: List<ShiftHandoverTextTipUiState>,
    val checkoutSections: List<ShiftHandoverFormulaSectionUiState>,
    val checkoutTables: List<ShiftHandoverTableSectionUiState>,
    val businessSummary: ShiftHandoverBusinessSummaryUiState,
    val businessMetrics: ShiftHandoverMetricBoardUiState,
    val discountDetail: ShiftHandoverGroupedAmountSectionUiState,
    val salesComposition: ShiftHandoverGroupedAmountSectionUiState,
    val memberSection: ShiftHandoverMetricBoardUiState,
    val operationStats: ShiftHandoverOperationStatsUiState,
    val printTicketChecked: Boolean = true,
    val shiftId: String = "",
    val handoverCashAmount: BigDecimal = BigDecimal.ZERO,
    val detailScope: ShiftHandoverDetailScope = ShiftHandoverDetailScope.SHIFT,
    val dishSalesTable: ShiftHandoverTableSectionUiState? = null,
    val contentReady: Boolean = true,
    val refreshing: Boolean = false,
    val loadErrorMessage: String? = null,
    val periodTextResId: Int? = null,
    val periodArguments: List<String> = emptyList(),
)
