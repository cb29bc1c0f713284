/*
 * Builds the stock counts that the cart needs, one per cart line and one per ingredient. Spec
 * lines and ingredients are read from GoodsInventoryManager and passed through
 * toSelfOrderStockCount. Product lines reuse the stockCount already held on the product list. A
 * count below zero becomes null rather than being dropped.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.selforder.bean.SelfCartInventorySnapshot
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState

internal fun SelfOrderRepository.loadCartInventorySnapshot(
    products: List<SelfOrderProductUiState>,
    cartItems: List<SelfOrderCartItemUiState>
): SelfCartInventorySnapshot {
    // Indexed once so each cart line looks up its product in constant time instead of scanning the
    // list.
    val productById = products.associateBy { product -> product.id }
    return SelfCartInventorySnapshot(
        lineStockCounts = cartItems.mapNotNull { item ->
            when {
                // A spec line still yields a pair when its count is negative, so its lineId maps
                // to null instead of being left out.
                item.specId != null -> item.lineId to toSelfOrderStockCount(
                    GoodsInventoryManager.loadAvailableCount(
                        targetType = GoodsInventoryTargetType.SPEC,
                        targetId = item.specId
                    )
                ).takeIf { stockCount -> stockCount >= 0 }
                // A line with no spec whose product is not in the list falls to the else branch
                // and gets no entry.
                productById.containsKey(item.productId) -> item.lineId to productById[item.productId]?.stockCount
                else -> null
            }
        }.toMap(),
        ingredientStockCounts = cartItems
            .asSequence()
            .flatMap { item -> item.ingredientCountsById.keys.asSequence() }
            .distinct()
            .associateWith { ingredientId ->
                toSelfOrderStockCount(
                    GoodsInventoryManager.loadAvailableCount(
                        targetType = GoodsInventoryTargetType.INGREDIENT,
                        targetId = ingredientId
                    )
                ).takeIf { stockCount -> stockCount >= 0 }
            }
    )
}
