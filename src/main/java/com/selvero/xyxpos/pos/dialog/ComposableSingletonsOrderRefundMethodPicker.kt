/*
 * Keeps one sample call of the refund method picker, left enabled, whose selection callback
 * ignores the chosen value.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.order.OrderRefundMethod

/**
 * 退货方式选择器 Composable 单例。
 */
object ComposableSingletonsOrderRefundMethodPicker {
    /**
     * Pairs code QRIS_V1 with OTHER_OFFLINE as the preselected method.
     */
    internal val refundMethodPickerPreview: @Composable () -> Unit = {
        OrderRefundMethodPicker(
            channel = "QRIS_V1",
            selectedMethod = OrderRefundMethod.OTHER_OFFLINE,
            enabled = true,
            onSelected = {}
        )
    }
}
