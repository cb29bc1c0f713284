/*
 * Supplies one reusable composable lambda that renders OrderFreeOrderDialog from a fixed state and
 * empty callbacks.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable

import com.selvero.xyxpos.pos.bean.order.OrderFreeOrderDialogUiState

import java.math.BigDecimal

// Shared composable lambda for the free order dialog with sample data and no-op callbacks.
@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:function-naming")
internal object `ComposableSingletonsOrderFreeOrderDialogKt` {
    /**
     * selectedReason equals the first entry of reasonOptions, and building totalAmount from the
     * string "109.0" gives BigDecimal a scale of one decimal place.
     */
    internal val freeOrderDialogPreview: @Composable (() -> Unit) =
        {
            OrderFreeOrderDialog(
                uiState = OrderFreeOrderDialogUiState(
                    title = "免单",
                    availableAmount = BigDecimal("109.0"),
                    reasons = listOf("操作失误", "金额输入错误", "顾客临时取消"),
                ),
                selectedReason = "操作失误",
                onDismiss = {},
                onConfirm = {},
            )
        }
}
