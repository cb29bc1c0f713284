/*
 * Chooses which scan-to-pay dialog to show from the channel code in the UI state, passing the same
 * state and three callbacks to either one. It also provides a shared spinner for these dialogs to
 * show while loading.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState

@Composable
fun OrderScanPaymentDialog(
    uiState: OrderQrisPaymentDialogUiState,
    onDismiss: () -> Unit,
    onCancelPay: () -> Unit,
    onPaidConfirm: () -> Unit
) {
    // Only CDCP_V1 gets the CDCP dialog; every other channel code falls through to the QRIS
    // dialog.
    if (uiState.channelCode == PaymentChannelCode.CDCP_V1) {
        OrderCdcpPaymentDialog(
            uiState = uiState,
            onDismiss = onDismiss,
            onCancelPay = onCancelPay,
            onPaidConfirm = onPaidConfirm
        )
    } else {
        OrderQrisPaymentDialog(
            uiState = uiState,
            onDismiss = onDismiss,
            onCancelPay = onCancelPay,
            onPaidConfirm = onPaidConfirm
        )
    }
}


@Composable
fun OrderScanPaymentLoadingIndicator(
    modifier: Modifier = Modifier
) {
    // The size is chained after the caller's modifier, so a size the caller already set is applied
    // first and constrains this one.
    CircularProgressIndicator(
        modifier = modifier.size(sdpAtLeast(72, minDp = 48f)),
        color = Color(0xFFFF5C00),
        strokeWidth = sdpAtLeast(5, minDp = 3f)
    )
}
