/*
 * Renders KdsTextSettingDialog with a fixed sample title, value and placeholder, and with dismiss
 * and submit that discard input.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable

internal val kdsTextSettingDialogLambda: @Composable () -> Unit = {
    KdsTextSettingDialog(
        title = "订单显示时间范围",
        initialValue = "最近 3 小时",
        placeholder = "例如：最近 3 小时",
        onDismiss = {},
        onSubmit = { _ -> }
    )
}
