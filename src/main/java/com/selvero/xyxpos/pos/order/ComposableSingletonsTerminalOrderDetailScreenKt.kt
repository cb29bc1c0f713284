package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable

import com.selvero.xyxpos.pos.orderlist.previewStoreOrderDetail

/**
 * Uses fixed sample data from previewStoreOrderDetail, so no loaded order is needed.
 */
internal object `ComposableSingletonsTerminalOrderDetailScreenKt` {
    // Preview of the order detail panels with sample data.
    internal val orderDetailPanelsPreview: @Composable () -> Unit =
        {
            TerminalOrderDetailPanels(
                order = previewStoreOrderDetail()
            )
        }
}
