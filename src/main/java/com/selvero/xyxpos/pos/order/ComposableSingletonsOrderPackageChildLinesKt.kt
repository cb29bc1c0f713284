/*
 * Stores a composable lambda that renders OrderPackageChildLines for three sample package children
 * in one fixed text color.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.pos.bean.order.OrderPackageChildUiState

internal object ComposableSingletonsOrderPackageChildLinesKt {
    /**
     * Children here are built positionally as (name, quantity), which is the same pairing the
     * list-card sample passes by name.
     */
    val orderPackageChildLinesPreview: @Composable (() -> Unit) = {
        OrderPackageChildLines(
            children = listOf(
                OrderPackageChildUiState("Beef burger", 1),
                OrderPackageChildUiState("French fries", 1),
                OrderPackageChildUiState("Cola", 2),
            ),
            color = Color(0xFF6C7278),
        )
    }
}
