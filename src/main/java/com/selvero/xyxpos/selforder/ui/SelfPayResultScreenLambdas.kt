/*
 * Renders the payment result screen from a fixed, hard-coded state object. No real order or
 * payment data is involved, so the screen can be shown on its own.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.selforder.bean.SelfPayResultStatus
import com.selvero.xyxpos.selforder.bean.SelfPayResultUiState

/**
 * Fills every field with sample values in the success status. The primary action is an empty
 * lambda, so tapping it does nothing.
 */
internal val selfPayResultScreenPreview: @Composable () -> Unit = {
    val state = SelfPayResultUiState(
        title = "支付成功",
        headerSubtitle = "会员余额支付已完成，请凭取餐号 D102030 等待取餐。",
        message = "D102030",
        status = SelfPayResultStatus.SUCCESS,
        amountText = "$ 12.40",
        orderTimeText = "2026-06-10 14:22:10",
        takeNo = "SO20260610142210"
    )
    SelfPayResultScreen(uiState = state, onDismiss = {})
}
