package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable

internal object ComposableSingletonsOrderCdcpPaymentDialog {
    /**
     * The callbacks do nothing. This lambda and the last one render the same state.
     */
    @JvmField
    val cdcpPaymentDialogPreview: @Composable () -> Unit = {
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
    val cdcpPaymentRefreshingDialogPreview: @Composable () -> Unit = {
        OrderCdcpPaymentDialog(
            uiState = OrderPaymentDialogPreviewData.cdcpState.copy(refreshing = true),
            onDismiss = {},
            onCancelPay = {},
            onPaidConfirm = {},
        )
    }

    @JvmField
    val cdcpPaymentDialogPortraitPreview: @Composable () -> Unit = {
        OrderCdcpPaymentDialog(
            uiState = OrderPaymentDialogPreviewData.cdcpState,
            onDismiss = {},
            onCancelPay = {},
            onPaidConfirm = {},
        )
    }
}
