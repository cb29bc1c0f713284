package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.order.OrderPaymentRefundUiState
import com.selvero.xyxpos.pos.bean.order.OrderRefundMethod

/**
 * 支付撤销弹窗 Composable 单例。
 */
@Suppress("FunctionName")
object ComposableSingletonsOrderPaymentRevokeDialog {
    /** 会员余额原路撤销。 */
    internal val memberBalanceRevokePreview: @Composable () -> Unit = {
        val state = OrderPaymentRefundUiState(
            paymentName = "Member balance",
            amountText = "$ 80.24",
            channelCode = "MEMBER_PAY",
            selectedMethod = OrderRefundMethod.ORIGINAL
        )
        OrderPaymentRevokeDialog(
            uiState = state,
            onDismiss = {},
            onContinue = { _, _ -> }
        )
    }

    /** QRIS 线下撤销。 */
    internal val qrisOfflineRevokePreview: @Composable () -> Unit = {
        val state = OrderPaymentRefundUiState(
            paymentName = "QRIS",
            amountText = "$ 80.24",
            channelCode = "QRIS_V1",
            selectedMethod = OrderRefundMethod.OTHER_OFFLINE
        )
        OrderPaymentRevokeDialog(
            uiState = state,
            onDismiss = {},
            onContinue = { _, _ -> }
        )
    }

    /** QRIS 线下撤销，作为主题包裹版本的内容。 */
    internal val qrisOfflineRevokeThemedContent: @Composable () -> Unit = {
        val state = OrderPaymentRefundUiState(
            paymentName = "QRIS",
            amountText = "$ 80.24",
            channelCode = "QRIS_V1",
            selectedMethod = OrderRefundMethod.OTHER_OFFLINE
        )
        OrderPaymentRevokeDialog(
            uiState = state,
            onDismiss = {},
            onContinue = { _, _ -> }
        )
    }

    /** 在应用主题中展示 QRIS 线下撤销。 */
    internal val qrisOfflineRevokeThemedPreview: @Composable () -> Unit = {
        OrderSystemTheme(content = qrisOfflineRevokeThemedContent)
    }
}
