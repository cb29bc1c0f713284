/*
 * Maps each index to one fixed content-type string, reading items[index] first so an out-of-range
 * index throws.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState

private class StartOrderProductGridContentType(
    private val items: List<StartOrderProductUiState>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        items[index]
        return "start_order_product"
    }
}
