/*
 * Gives every cart row in the lazy list the same content type string, whatever the item.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState

internal class SelfOrderCartSheetItemContentType(
    private val items: List<SelfOrderCartItemUiState>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        items[index]
        return "self_order_cart_item"
    }
}
