/*
 * Carries the texts and outcome level shown for a finished pay attempt.
 */
package com.selvero.xyxpos.selforder.bean

/**
 * Detail texts default to empty, and autoReturnSeconds defaults to 5 but may be null.
 */
data class SelfPayResultUiState(
    val title: String,
    val message: String,
    val takeNo: String,
    val status: SelfPayResultStatus,
    val amountText: String = "",
    val orderTimeText: String = "",
    val orderSn: String = "",
    val detailStatusText: String = "",
    val autoReturnSeconds: Int? = 5,
    val headerSubtitle: String? = null
)
