/*
 * Previews SelfProductSpecificationCard as selected, pairing a hand-built specification option
 * with the first product from SelfOrderPreviewData as fallback.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.selforder.SelfOrderPreviewData
import com.selvero.xyxpos.selforder.bean.SelfProductSpecificationOptionUiState

@MultiPreviews
@Composable
private fun SelfProductSpecificationCardPreview() {
    // 18.0.toBigDecimal() holds 18.0 at scale 1, and priceText supplies the two-decimal display
    // string.
    val option = SelfProductSpecificationOptionUiState(1L, 10L, "Large", 18.0.toBigDecimal(), "$ 18.00")
    val currentProduct = SelfOrderPreviewData.screenUiState.products.first()
    SelfProductSpecificationCard(
        option = option,
        fallbackProduct = currentProduct,
        selected = true,
        onClick = {},
    )
}
