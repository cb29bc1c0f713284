/*
 * Lets a list ask for an order card's key by index alone by looking up the card there and passing
 * index and card to key.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState

/** KDS ORDER ITEM KEY CAPTURE. KDS订单项key捕获。 */
private class KdsOrderItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<KdsOrderCardUiState>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
