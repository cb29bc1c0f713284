/*
 * Keeps two composable lambdas as singletons. One is a decoration box that centers the wrapped
 * content in a full-size Box. The other is a preview that keeps the quantity in remembered state,
 * so each change the card reports is written back and the card redraws with the new value.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.core.ui.adapt.sdp

import java.math.BigDecimal

internal object `ComposableSingletonsStartOrderWeightInputCardKt` {
    // Centers the text field content inside the full-size decoration box.
    internal val centeredFieldDecorationBox: @Composable (@Composable () -> Unit) -> Unit =
        { content: @Composable () -> Unit ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Invoking content here is what places the wrapped composable in the centered box;
                // without this call the box would render empty.
                content()
            }
        }

    // Preview of the weight input card for a weighed item.
    internal val weightInputCardPreview: @Composable () -> Unit =
        {
            val quantity: MutableState<BigDecimal?> =
                remember {
                    // remember keeps the same state across recompositions; without it each
                    // recomposition would reset the quantity to the default, and edits would be
                    // lost.
                    mutableStateOf(
                        DEFAULT_START_ORDER_QUANTITY
                    )
                }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(14.sdp()),
                contentAlignment = Alignment.TopStart,
            ) {
                // The card receives the current state value and reports edits through
                // onQuantityChange, which closes the loop back into the remembered state.
                StartOrderWeightInputCard(
                    1L,
                    quantity = quantity.value,
                    subtitle = "斤",
                    enabled = true,
                    inventoryItemName = "称重牛肉",
                    maxAvailableQuantity = BigDecimal.ONE,
                    onQuantityChange = { quantity.value = it },
                )
            }
        }
}
