/*
 * Two preview lambdas render OrderPrintTicketCheckbox, one checked and one unchecked, with the
 * same label.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable

@Suppress("detekt.ComposableLambdaParameterPosition")
internal object `ComposableSingletonsOrderPrintTicketCheckboxKt` {
    /**
     * onCheckedChange is a no-op, so tapping never flips the shown state.
     */
    internal val checkedPrintTicketCheckboxPreview: @Composable () -> Unit =
        { OrderPrintTicketCheckbox(checked = true, label = "打印小票", onCheckedChange = {})}

    internal val uncheckedPrintTicketCheckboxPreview: @Composable () -> Unit =
        { OrderPrintTicketCheckbox(checked = false, label = "打印小票", onCheckedChange = {})}
}
