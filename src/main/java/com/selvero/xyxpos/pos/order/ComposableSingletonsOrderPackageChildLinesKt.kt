package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.pos.bean.order.OrderPackageChildUiState

internal object ComposableSingletonsOrderPackageChildLinesKt {
    /**
     * The arguments are positional, name then qty. The Cola line has a quantity of 2, so a
     * quantity above one also shows.
     */
    val orderPackageChildLinesPreview: @Composable (() -> Unit) = {
        OrderPackageChildLines(
            packageChildLines = listOf(
                OrderPackageChildUiState("Beef burger", 1),
                OrderPackageChildUiState("French fries", 1),
                OrderPackageChildUiState("Cola", 2),
            ),
            textColor = Color(0xFF6C7278),
        )
    }
}
