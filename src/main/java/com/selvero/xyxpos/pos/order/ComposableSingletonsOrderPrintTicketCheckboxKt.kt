package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable

@Suppress("detekt.ComposableLambdaParameterPosition")
internal object `ComposableSingletonsOrderPrintTicketCheckboxKt` {
    /**
     * Checked and unchecked samples share one label; the no-op callback keeps each state fixed.
     */
    internal val `lambda$-1058383471`: @Composable () -> Unit =
        { OrderPrintTicketCheckbox(checked = true, label = "打印小票", onCheckedChange = {})}

    internal val `lambda$713006360`: @Composable () -> Unit =
        { OrderPrintTicketCheckbox(checked = false, label = "打印小票", onCheckedChange = {})}
}
