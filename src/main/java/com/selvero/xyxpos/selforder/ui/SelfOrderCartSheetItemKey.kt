/*
 * Builds a lazy list key by looking up the item at an index and passing both to the supplied key
 * function.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState

internal class SelfOrderCartSheetItemKey(
    private val items: List<SelfOrderCartItemUiState>,
    private val key: (Int, SelfOrderCartItemUiState) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
