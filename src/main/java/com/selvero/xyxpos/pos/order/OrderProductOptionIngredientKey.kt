package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.startorder.StartOrderIngredientOptionUiState

// Content type of each ingredient item; no content type is set, so this is always null.
internal class OrderProductOptionIngredientKey(
    private val items: List<StartOrderIngredientOptionUiState>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws IndexOutOfBoundsException for an index outside items.
        items[index]
        return null
    }
}
