/*
 * Pairs an ingredient option with a chosen count; being private, it is visible only within this
 * file.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.pos.bean.startorder.StartOrderIngredientOptionUiState

private data class SelectedOrderIngredient(
    val option: StartOrderIngredientOptionUiState,
    val count: Int,
)
