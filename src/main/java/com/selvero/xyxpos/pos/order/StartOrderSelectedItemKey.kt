/*
 * Maps a lazy-list index to a non-null row key by passing items[index] to key.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

internal class StartOrderSelectedItemKey(
    private val key: (StartOrderSelectedItemUiState) -> Any,
    private val items: List<StartOrderSelectedItemUiState>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
