/*
 * A composable lambda that draws one product card with fixed sample data: a single item with unit
 * price 8.5 shown as "$ 8.50" per piece, laid out for two columns and enabled.
 */
package com.selvero.xyxpos.pos.startorder

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import java.math.BigDecimal

private val startOrderProductCardPreview: @Composable () -> Unit = {
    StartOrderProductCard(
        product = StartOrderProductUiState(
            id = 1L,
            categoryId = 1L,
            name = "Nasi goreng putih",
            unitPrice = BigDecimal("8.5"),
            priceText = "$ 8.50",
            unitText = "/pc",
            imageTintArgb = 0xFFE6A97C
        ),
        columnCount = 2,
        enabled = true
    )
}
