/*
 * Pairs one ingredient option with the number of it chosen.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfSelectedIngredientUiState(
    val option: SelfProductIngredientOptionUiState,
    val count: Int,
)
