/*
 * Renders StoreOrderDetailPanel with sample order detail as a reusable composable lambda.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.runtime.Composable

internal val storeOrderDetailPanelPreview: @Composable () -> Unit = {
    StoreOrderDetailPanel(
        order = previewStoreOrderDetail()
    )
}
