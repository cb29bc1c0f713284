package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.order.OrderSplitTabUiState

@Suppress("detekt.ComposableLambdaParameterPosition")
internal object `ComposableSingletons$OrderSplitTabBarKt` {
    /**
     * Three split tabs: only the first is marked current and settled, and the other two take the
     * default settled flag. onSelectTab is a no-op, so the selection never moves.
     */
    internal val splitTabBarPreview: @Composable () -> Unit = {
        OrderSplitTabBar(
            tabs = listOf(
                OrderSplitTabUiState(
                    orderId = 1L,
                    index = 1,
                    selected = true,
                    settled = true
                ),
                OrderSplitTabUiState(
                    orderId = 2L,
                    index = 2,
                    selected = false
                ),
                OrderSplitTabUiState(
                    orderId = 3L,
                    index = 3,
                    selected = false
                ),
            ),
            onSelectTab = {}
        )
    }
}
