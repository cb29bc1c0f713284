/*
 * Bundles the UI-state sections built for handover business statistics into one data-class value.
 * One result then carries the summary, the metric boards, the grouped amount sections and the
 * operation stats, with equality and copy supplied by the data class.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverBusinessSummaryUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverGroupedAmountSectionUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverMetricBoardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverOperationStatsUiState

data class ShiftHandoverBusinessStats(
    val businessSummary: ShiftHandoverBusinessSummaryUiState,
    val businessMetrics: ShiftHandoverMetricBoardUiState,
    val discountDetail: ShiftHandoverGroupedAmountSectionUiState,
    val salesComposition: ShiftHandoverGroupedAmountSectionUiState,
    val memberSection: ShiftHandoverMetricBoardUiState,
    val operationStats: ShiftHandoverOperationStatsUiState,
)
