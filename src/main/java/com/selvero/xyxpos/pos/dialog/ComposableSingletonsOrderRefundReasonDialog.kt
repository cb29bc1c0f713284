package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable

/**
 * 退货原因弹窗 Composable 单例。
 */
@Suppress("FunctionName")
object ComposableSingletonsOrderRefundReasonDialog {
    /** 空内容。 */
    internal val emptyContent: @Composable () -> Unit = {}
}
