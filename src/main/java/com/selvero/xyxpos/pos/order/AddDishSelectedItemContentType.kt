/*
 * Maps a lazy-list index to the content type of the item at that index by applying contentType to
 * items[index].
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

internal class AddDishSelectedItemContentType(
    private val contentType: (StartOrderSelectedItemUiState) -> Any?,
    private val items: List<StartOrderSelectedItemUiState>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
