/*
 * Renders StoreOrderFilterDrawer with a default StoreOrderFilterUiState and change callbacks that
 * ignore their input, so the drawer always shows the default filters.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderFilterUiState

internal val storeOrderFilterDrawerPreview: @Composable () -> Unit = {
    val previewState = StoreOrderFilterUiState()
    StoreOrderFilterDrawer(
        uiState = previewState,
        onDismiss = {},
        onStatusChange = {},
        onDateClick = {},
        onResetClick = {},
        onConfirmClick = {},
    )
}
