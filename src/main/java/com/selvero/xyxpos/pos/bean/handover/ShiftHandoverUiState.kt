/*
 * Gathers the profile, info cards, summary metrics, operator names, alert and session cards for
 * one handover screen.
 */
package com.selvero.xyxpos.pos.bean.handover

/**
 * By default, content is marked ready, no refresh is running, and there is no load error message.
 */
data class ShiftHandoverUiState(
    val profile: ShiftProfileUiState,
    val infoCards: List<ShiftInfoCardUiState>,
    val summaryMetrics: List<ShiftSummaryMetricUiState>,
    val summaryOperators: List<String>,
    val alert: ShiftAlertUiState,
    val sessionCards: List<ShiftSessionCardUiState>,
    val contentReady: Boolean = true,
    val refreshing: Boolean = false,
    val loadErrorMessage: String? = null,
)
