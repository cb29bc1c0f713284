/*
 * Previews SelfProductPracticeCard in its selected state with a zero-priced practice and an empty
 * click callback.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.selforder.bean.SelfProductPracticeOptionUiState
import java.math.BigDecimal

@MultiPreviews
@Composable
private fun SelfProductPracticeCardPreview() {
    // Named arguments show the field order that SelfProductOptionDialogPreview passes
    // positionally.
    val practice = SelfProductPracticeOptionUiState(
        id = 1L,
        categoryId = 2L,
        categoryName = "Temperature",
        name = "Less ice",
        priceType = "FIXED",
        price = BigDecimal.ZERO,
        priceText = "$ 0.00",
    )
    SelfProductPracticeCard(
        option = practice,
        selected = true,
        onClick = {},
    )
}
