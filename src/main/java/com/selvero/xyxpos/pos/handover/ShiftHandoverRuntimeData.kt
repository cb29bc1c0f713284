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
 * Blank overview state: every text is an empty string rather than null, every list is empty, and
 * syncing is false.
 */
val emptyShiftHandoverUiState = ShiftHandoverUiState(
    profile = ShiftProfileUiState(
        sessionStateTitle = "",
        sessionStateSubtitle = ""
    ),
    cashSummaryItems = emptyList(),
    todoCashChannels = emptyList(),
    noTodoItems = emptyList(),
    alert = ShiftAlertUiState(
        title = "",
        detail = "",
        summary = "",
        resultText = ""
    ),
    sessionCards = emptyList(),
    syncing = false
)

/**
 * Blank detail state, flagged isEmpty. The member boards format zero through formatHandoverAmount,
 * so it matches real amounts. The summary total is the literal "0".
 */
val emptyShiftHandoverDetailUiState = ShiftHandoverDetailUiState(
    shiftTitle = "",
    statusText = "",
    tabItems = emptyList(),
    infoCards = emptyList(),
    confirmWarnings = emptyList(),
    coreAlerts = emptyList(),
    businessSummary = ShiftHandoverBusinessSummaryUiState(
        "",
        emptyList(),
        emptyList(),
        summaryTotalAmount = "0"
    ),
    cashBoard = ShiftHandoverMetricBoardUiState(
        title = "",
        metrics = emptyList(),
        totalAmountByChannel = emptyMap()
    ),
    memberBoard = ShiftHandoverGroupedAmountSectionUiState(
        title = "",
        totalText = formatHandoverAmount(BigDecimal.ZERO),
        groups = emptyList()
    ),
    memberRefundBoard = ShiftHandoverGroupedAmountSectionUiState(
        title = "",
        totalText = formatHandoverAmount(BigDecimal.ZERO),
        groups = emptyList()
    ),
    paymentBoard = ShiftHandoverMetricBoardUiState(
        title = "",
        metrics = emptyList(),
        totalAmountByChannel = emptyMap()
    ),
    operationStats = ShiftHandoverOperationStatsUiState(
        actionText = "",
        sections = emptyList(),
        totalAmountByChannel = emptyMap()
    ),
    isEmpty = true,
    syncing = false
)
