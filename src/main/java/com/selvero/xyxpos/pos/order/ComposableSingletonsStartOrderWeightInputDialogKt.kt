/*
 * Keeps a preview lambda that renders the weight input dialog with a sample weighed line, using a
 * unit price and quantity of 50.0 and the unit kg. Both callbacks are empty, so confirming or
 * dismissing the dialog changes nothing.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable

import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

import java.math.BigDecimal

/**
 * As an object, it creates the lambda once and reuses it for every preview render instead of
 * rebuilding it.
 */
internal object `ComposableSingletonsStartOrderWeightInputDialogKt` {
    // Preview of the weight input dialog for a sample weighed item.
    internal val weightInputDialogPreview: @Composable () -> Unit =
        {
            StartOrderWeightInputDialog(
                item = StartOrderSelectedItemUiState(
                    lineId = -1,
                    productId = 1L,
                    name = "Product name",
                    count = 1,
                    totalPriceText = "\$ 0",
                    unitPrice = BigDecimal("50.0"),
                    originalUnitPrice = BigDecimal("50.0"),
                    quantity = BigDecimal("50.0"),
                    weightDishes = true,
                    unitName = "kg",
                ),
                onConfirm = { },
                onDismiss = { }
            )
        }
}
