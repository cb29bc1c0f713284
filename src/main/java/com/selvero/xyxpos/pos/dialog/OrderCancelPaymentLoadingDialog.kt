/*
 * Shows the cancel-order dialog inside OrderActionPanel, with a CoreDialogScaffold holding one
 * message line and two equal-width buttons. The single loading flag sets both the message and
 * whether retry can be pressed, switching the dialog between its waiting and failed states.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.core.R as CoreR

/**
 * 取消支付中弹窗。
 * 加载中时禁用重试按钮，否则提示取消失败并允许重试。
 */
@Composable
fun OrderCancelPaymentLoadingDialog(
    loading: Boolean,
    onDismiss: () -> Unit,
    onRetry: () -> Unit
) {
    // Panel dismissal, the scaffold's onClose and the cancel button all call the same onDismiss.
    OrderActionPanel(onDismiss = onDismiss) {
        // With the close button hidden, the cancel button is the visible way out.
        CoreDialogScaffold(
            title = stringResource(R.string.pos_ui_cancel_order),
            onClose = onDismiss,
            showCloseButton = false,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel stays enabled even while loading, so the user can leave at any point.
                    RefundActionButton(
                        text = stringResource(CoreR.string.core_common_cancel),
                        enabled = true,
                        textColor = Color.White,
                        backgroundColor = Color(0xFF364153),
                        borderColor = Color(0xFFD1D5DC),
                        modifier = Modifier.weight(1f),
                        onClick = onDismiss
                    )
                    // Retry is disabled while loading. For example, loading=true disables it and
                    // shows the loading text, while loading=false enables it beside the failure
                    // message.
                    RefundActionButton(
                        text = stringResource(CoreR.string.core_common_retry),
                        enabled = !loading,
                        textColor = Color(0xFFFF5C00),
                        backgroundColor = Color.White,
                        borderColor = Color.Transparent,
                        modifier = Modifier.weight(1f),
                        onClick = onRetry
                    )
                }
            },
            content = {
                Text(
                    text = stringResource(
                        if (loading) {
                            // Text choice mirrors the retry button's enabled state, so the message
                            // and the button always agree.
                            R.string.pos_loading
                        } else {
                            R.string.pos_quick_order_cancel_failed
                        }
                    ),
                    fontSize = 26.ssp
                )
            }
        )
    }
}

@ScreenPreviews
@Composable
private fun OrderCancelPaymentLoadingPreview() {
    // The preview renders the failed state, with retry enabled.
    OrderCancelPaymentLoadingDialog(
        loading = false,
        onDismiss = {},
        onRetry = {}
    )
}
