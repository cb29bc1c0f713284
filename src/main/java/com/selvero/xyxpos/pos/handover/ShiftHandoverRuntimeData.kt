package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.pos.bean.handover.ShiftAlertUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverBusinessSummaryUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverGroupedAmountSectionUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverMetricBoardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverOperationStatsUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftProfileUiState
import java.math.BigDecimal

/**
 * Blank overview state: every text is an empty string rather than null and every list is empty.
 */
val emptyShiftHandoverUiState = ShiftHandoverUiState(
    profile = ShiftProfileUiState(
        name = "",
        role = ""
    ),
    infoCards = emptyList(),
    summaryMetrics = emptyList(),
    summaryOperators = emptyList(),
    alert = ShiftAlertUiState(
        prefixText = "",
        highlightText = "",
        suffixText = "",
        actionText = ""
    ),
    sessionCards = emptyList()
)

/**
 * Blank detail state. The grouped amount sections format zero through formatHandoverAmount, so
 * they match real amounts. The settled order count is the literal "0".
 */
val emptyShiftHandoverDetailUiState = ShiftHandoverDetailUiState(
    settleUserName = "",
    periodText = "",
    notices = emptyList(),
    tips = emptyList(),
    checkoutSections = emptyList(),
    checkoutTables = emptyList(),
    businessSummary = ShiftHandoverBusinessSummaryUiState(
        "",
        emptyList(),
        emptyList(),
        settledOrderCountText = "0"
    ),
    businessMetrics = ShiftHandoverMetricBoardUiState(
        title = "",
        tabs = emptyList(),
        pages = emptyMap()
    ),
    discountDetail = ShiftHandoverGroupedAmountSectionUiState(
        title = "",
        totalText = formatHandoverAmount(BigDecimal.ZERO),
        groups = emptyList()
    ),
    salesComposition = ShiftHandoverGroupedAmountSectionUiState(
        title = "",
        totalText = formatHandoverAmount(BigDecimal.ZERO),
        groups = emptyList()
    ),
    memberSection = ShiftHandoverMetricBoardUiState(
        title = "",
        tabs = emptyList(),
        pages = emptyMap()
    ),
    operationStats = ShiftHandoverOperationStatsUiState(
        title = "",
        tabs = emptyList(),
        pages = emptyMap()
    )
)
