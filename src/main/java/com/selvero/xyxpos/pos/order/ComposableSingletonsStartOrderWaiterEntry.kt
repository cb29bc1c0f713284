/*
 * Draws the waiter entry with a fixed waiter name, and clicking it does nothing.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable

internal val waiterEntryLambda: @Composable () -> Unit = {
    StartOrderWaiterEntry(
        waiterName = "王五服务主管",
        onClick = {}
    )
}
