/*
 * Renders SelfProductIngredientCard for design-time preview with a hand-built ingredient option at
 * quantity 2; both stepper callbacks are empty, so taps change nothing.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.selforder.SelfOrderPreviewData
import com.selvero.xyxpos.selforder.bean.SelfProductIngredientOptionUiState

@MultiPreviews
@Composable
private fun SelfProductIngredientCardPreview() {
    val option = SelfProductIngredientOptionUiState(1L, 11L, 2L, "Add-ons", "Cream", 2.00.toBigDecimal(), "$ 2.00", 5)
    // first() throws NoSuchElementException if the preview product list is empty.
    val currentProduct = SelfOrderPreviewData.screenUiState.products.first()
    SelfProductIngredientCard(
        option = option,
        fallbackProduct = currentProduct,
        quantity = 2,
        canIncrease = true,
        onDecrease = {},
        onIncrease = {},
    )
}
