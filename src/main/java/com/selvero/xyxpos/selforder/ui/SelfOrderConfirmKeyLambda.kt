/*
 * Adapts a key function that takes an index and an item into an index-only lambda by looking up
 * the item at that index.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState

private class SelfOrderConfirmKeyLambda(
    private val key: (index: Int, item: SelfOrderCartItemUiState) -> Any,
    private val items: List<SelfOrderCartItemUiState>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
