/*
 * Holds one fixed sample rendering of the dish refund dialog, with callbacks that ignore dismiss
 * and confirm.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable

/**
 * 菜品退货弹窗 Composable 单例。
 */
@Suppress("FunctionName")
object ComposableSingletonsOrderRefundDishDialog {
    /**
     * maxQuantity 3 matches the x3 suffix shown in dishName.
     */
    internal val refundDishDialogPreview: @Composable () -> Unit = {
        OrderRefundDishDialog(
            dishName = "红烧牛肉 x3",
            quantity = 3,
            onDismiss = {},
            onConfirm = { _, _ -> }
        )
    }
}
