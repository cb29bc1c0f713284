/*
 * Builds per-product counts keyed by product id. mapOrderedCounts pulls id and quantity pairs from
 * saved goods and package lines, skipping lines without an id, and hands them to mapTargetCounts.
 * mapPendingCounts sums selected items by their own product id. Both paths add up counts through
 * addQuantity.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.getOperationCount
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

internal object OrderProductCountMapper {
    fun mapOrderedCounts(
        goodsItems: List<OrderGoodsItemEntity>,
        packageItems: List<OrderPackageItemEntity>,
        products: List<StartOrderProductUiState>
    ): Map<Long, Int> {
        val goodsQuantities = goodsItems.mapNotNull { item ->
            item.goodsId?.let { it to item.getOperationCount() }
        }
        val packageQuantities = packageItems.mapNotNull { item ->
            item.packageId?.let { it to (item.quantity ?: 0) }
        }
        return mapTargetCounts(goodsQuantities, packageQuantities, products)
    }

    fun mapTargetCounts(
        goodsQuantities: List<Pair<Long, Int>>,
        packageQuantities: List<Pair<Long, Int>>,
        products: List<StartOrderProductUiState>
    ): Map<Long, Int> {
        // Goods and packages are indexed separately, so a goods id and a package id with the same
        // value resolve to different products. If two products share a targetId, associate keeps
        // the last one.
        val goodsTargetToProduct = products.asSequence()
            .filterNot { it.isPackage }
            .associate { it.targetId to it.id }
        val packageTargetToProduct = products.asSequence()
            .filter { it.isPackage }
            .associate { it.targetId to it.id }

        return LinkedHashMap<Long, Int>().apply {
            // Goods are added before packages. Ids with no matching product are dropped, and
            // repeated entries for one product add up.
            goodsQuantities.forEach { (goodsId, quantity) ->
                goodsTargetToProduct[goodsId]?.let { productId ->
                    addQuantity(productId, quantity)
                }
            }
            packageQuantities.forEach { (packageId, quantity) ->
                packageTargetToProduct[packageId]?.let { productId ->
                    addQuantity(productId, quantity)
                }
            }
        }
    }

    fun mapPendingCounts(items: List<StartOrderSelectedItemUiState>): Map<Long, Int> {
        return LinkedHashMap<Long, Int>().apply {
            items.forEach { item ->
                addQuantity(item.productId, item.count)
            }
        }
    }

    private fun MutableMap<Long, Int>.addQuantity(productId: Long, rawQuantity: Int?) {
        // Null or negative quantities are skipped, so a product never enters the map with a zero
        // count.
        val quantity = (rawQuantity ?: 0).coerceAtLeast(0)
        if (quantity <= 0) return
        val current = this[productId] ?: 0
        // Summing as Long saturates instead of wrapping: 2147483000 plus 1000 stays at
        // Int.MAX_VALUE.
        this[productId] = (current.toLong() + quantity).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
}
