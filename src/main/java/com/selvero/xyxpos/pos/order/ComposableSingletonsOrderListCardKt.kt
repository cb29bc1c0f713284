/*
 * Builds one sample OrderDishUiState with every display field filled, including detail lines,
 * three package children, remark, meta and source text. It passes that state to OrderListCard with
 * a no-op click handler, all inside one stored composable lambda.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import com.selvero.xyxpos.pos.bean.order.OrderPackageChildUiState

internal object ComposableSingletonsOrderListCardKt {
    /**
     * Text fields arrive already formatted, for example quantityText "x1" and priceText "$50.00",
     * so the card receives strings rather than numbers. refundableQuantity of 1 equals the single
     * unit shown in quantityText.
     */
    val orderListCardPreview: @Composable (() -> Unit) = {
        val uiState = OrderDishUiState(
            id = "dish_1",
            name = "Beef Tofu Soup",
            quantityText = "x1",
            priceText = "$50.00",
            detailLines = listOf("Spec: Small", "Flavor: Mild", "Add-ons: Beef x4, Corn x4"),
            batchNumber = 1,
            packageChildren = listOf(
                OrderPackageChildUiState(name = "Beef burger", quantity = 1),
                OrderPackageChildUiState(name = "French fries", quantity = 1),
                OrderPackageChildUiState(name = "Cola", quantity = 2),
            ),
            remarkText = "Remark: No cilantro, no scallion",
            metaText = "02/04 10:53 | Zhang San | 12 min",
            sourceText = "Front POS",
            refundableQuantity = 1,
        )
        OrderListCard(
            dish = uiState,
            onClick = {},
        )
    }
}
