/*
 * Fixes the order card for the item click callback and leaves a one-argument handler. When an item
 * is clicked, both the stored card and that item reach onOrderItemClick.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState
import com.selvero.xyxpos.kds.bean.KdsOrderItemUiState

/** KDS ORDER ITEM CLICK CAPTURE. KDS订单项点击捕获。 */
private class KdsOrderItemClick(
    private val onOrderItemClick: (KdsOrderCardUiState, KdsOrderItemUiState) -> Unit,
    private val card: KdsOrderCardUiState
) : (KdsOrderItemUiState) -> Unit {
    override fun invoke(item: KdsOrderItemUiState) {
        onOrderItemClick(card, item)
    }
}
