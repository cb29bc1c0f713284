/*
 * Renders the pay-type selection screen twice over, each time from the shared sample pay options
 * and a fixed amount text. No option is selected, no member is chosen or queried, no member pay
 * page is open and no recharge option is picked. Every event callback is an empty lambda, so taps
 * and text input change nothing, and only the screen's initial, nothing-chosen layout appears.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.selforder.SelfOrderPreviewData

/**
 * Only the amount and the option list carry data. Passing null for the member and page fields
 * shows the screen before any member lookup or member payment begins.
 */
internal val selfPayTypeScreenPreview: @Composable () -> Unit = {
    val payOptions = SelfOrderPreviewData.payOptions
    SelfPayTypeScreen(
        totalAmountText = "$ 12.40",
        payOptions = payOptions,
        result = null,
        qrisPayment = null,
        memberPayment = null,
        frontPayConfirm = null,
        memberPayConfirm = null,
        memberPayInsufficient = null,
        processingMessage = null,
        hintMessage = null,
        onCloseClick = {},
        onRetryClick = {},
        onOptionClick = {},
        onFrontPayConfirm = {},
        onFrontPayDismiss = {},
        onQrisDismiss = {},
        onQrisCancelPay = {},
        onQrisPaidConfirm = {},
        onMemberInputChange = {},
        onMemberQuery = {},
        onMemberRegister = {},
        onMemberConfirmPay = {},
        onMemberPayConfirm = {},
        onMemberPayConfirmDismiss = {},
        onMemberPayInsufficientDismiss = {},
        onMemberDismiss = {},
        onResultDismiss = {},
    )
}

/**
 * Passes exactly the same arguments as the lambda above, so it renders the same initial state. Any
 * difference in output can only come from where it is hosted.
 */
internal val selfPayTypeScreenAltPreview: @Composable () -> Unit = {
    val payOptions = SelfOrderPreviewData.payOptions
    SelfPayTypeScreen(
        totalAmountText = "$ 12.40",
        payOptions = payOptions,
        result = null,
        qrisPayment = null,
        memberPayment = null,
        frontPayConfirm = null,
        memberPayConfirm = null,
        memberPayInsufficient = null,
        processingMessage = null,
        hintMessage = null,
        onCloseClick = {},
        onRetryClick = {},
        onOptionClick = {},
        onFrontPayConfirm = {},
        onFrontPayDismiss = {},
        onQrisDismiss = {},
        onQrisCancelPay = {},
        onQrisPaidConfirm = {},
        onMemberInputChange = {},
        onMemberQuery = {},
        onMemberRegister = {},
        onMemberConfirmPay = {},
        onMemberPayConfirm = {},
        onMemberPayConfirmDismiss = {},
        onMemberPayInsufficientDismiss = {},
        onMemberDismiss = {},
        onResultDismiss = {},
    )
}
