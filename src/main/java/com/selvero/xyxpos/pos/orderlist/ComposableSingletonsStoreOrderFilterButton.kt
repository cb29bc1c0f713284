/*
 * Renders StoreOrderFilterButton with a click handler that does nothing, as a stored lambda.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.runtime.Composable

internal val storeOrderFilterButtonPreview: @Composable () -> Unit = {
    StoreOrderFilterButton(
        onClick = {},
    )
}
