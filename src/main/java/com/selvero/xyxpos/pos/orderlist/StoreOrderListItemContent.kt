/*
 * Renders each order as a lazy-list card, highlighting the one whose id equals selectedOrderId and
 * forwarding taps with that order.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState

internal fun LazyListScope.storeOrderListItems(
    orders: List<StoreOrderListItemUiState>,
    selectedOrderId: Long?,
    onOrderClick: (StoreOrderListItemUiState) -> Unit,
    key: (StoreOrderListItemUiState) -> Any,
    contentType: (StoreOrderListItemUiState) -> Any?
) {
    // The caller's key and contentType lambdas keep item identity stable across recompositions; a
    // null selectedOrderId highlights no card.
    items(orders, key = key, contentType = contentType) { order ->
        StoreOrderListItemCard(
            order,
            order.id == selectedOrderId,
            { onOrderClick(order) }
        )
    }
}
