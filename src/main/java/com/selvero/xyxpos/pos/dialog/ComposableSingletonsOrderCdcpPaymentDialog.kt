package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable

internal object ComposableSingletonsOrderCdcpPaymentDialog {
    /**
     * The callbacks do nothing. This lambda and the last one render the same state.
     */
    @JvmField
    val lambda_773154686: @Composable () -> Unit = {
        OrderCdcpPaymentDialog(
            uiState = OrderPaymentDialogPreviewData.cdcpState,
            onDismiss = {},
            onCancelPay = {},
            onPaidConfirm = {},
        )
    }

    /**
     * This differs from the other lambdas only by refreshing = true. The copy is a new state, so
     * cdcpState itself is not changed.
     */
    @JvmField
    val lambda_984205598: @Composable () -> Unit = {
        OrderCdcpPaymentDialog(
            uiState = OrderPaymentDialogPreviewData.cdcpState.copy(refreshing = true),
            onDismiss = {},
            onCancelPay = {},
            onPaidConfirm = {},
        )
    }

    @JvmField
    val lambda_1817370279: @Composable () -> Unit = {
        OrderCdcpPaymentDialog(
            uiState = OrderPaymentDialogPreviewData.cdcpState,
            onDismiss = {},
            onCancelPay = {},
            onPaidConfirm = {},
        )
    }
}
