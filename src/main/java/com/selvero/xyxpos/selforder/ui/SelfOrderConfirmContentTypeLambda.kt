/*
 * Gives every confirm-list index the single content type "confirm_item"; indexing items first
 * makes an out-of-range index throw.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState

private class SelfOrderConfirmContentTypeLambda(
    private val items: List<SelfOrderCartItemUiState>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        items[index]
        return "confirm_item"
    }
}
