/*
 * Renders the hold order at one index as a HoldOrderItem, which is enabled only while neither
 * clearing nor pickingUp is true.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvero.xyxpos.core.data.order.HoldOrderEntity

@Composable
private fun LazyItemScope.HoldOrderListItem(
    items: List<HoldOrderEntity>,
    index: Int,
    clearing: Boolean,
    pickingUp: Boolean,
    onPickUp: (Long) -> Unit
) {
    val order = items[index]
    HoldOrderItem(
        entity = order,
        enabled = !clearing && !pickingUp,
        onClick = remember(onPickUp, order) { { onPickUp(order.id) } }
    )
}
