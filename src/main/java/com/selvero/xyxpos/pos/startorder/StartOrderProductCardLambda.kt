package com.selvero.xyxpos.pos.startorder

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import java.math.BigDecimal

/**
 * Renders one card with fixed sample data in a two-column grid; the formatted displayPrice is
 * passed alongside the numeric price.
 */
private val startOrderProductCardLambda: @Composable () -> Unit = {
    StartOrderProductCard(
        item = StartOrderProductUiState(
            productId = 1L,
            categoryId = 1L,
            productName = "Nasi goreng putih",
            price = BigDecimal("8.5"),
            displayPrice = "$ 8.50",
            unitLabel = "/pc",
            coverPlaceholderColor = 0xFFE6A97C
        ),
        gridColumns = 2,
        enabled = true
    )
}
