/*
 * Reports a null content type for every index of the dish line list, so all rows share one type.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDishLineUiState

private class StoreOrderDetailPanelItemType(
    private val items: List<StoreOrderDishLineUiState>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
