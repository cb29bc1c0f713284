/*
 * Turns one selected order line and its product into label print jobs. A package product yields
 * one job per child goods entry parsed from the package JSON, and any other product yields a
 * single job. Non-blank practice, ingredient and remark texts are appended as extra lines on every
 * job.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderPackageGoodsSnapshotParser
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

internal object OrderGoodsLabelPrintFactory {

    fun build(
        item: StartOrderSelectedItemUiState,
        product: StartOrderProductUiState
    ): List<OrderGoodsLabelPrintJob> {
        require(item.productId == product.id && product.targetId > 0) {
            "标签商品身份无效 item=$item product=$product"
        }
        // Fully refunded lines print nothing. This is checked before the count rule, so a zero
        // count on such a line does not fail.
        if (item.fullyRefunded) return emptyList()
        require(item.count > 0) { "标签份数无效 item=$item product=$product" }

        val detailLines =listOfNotNull(
            item.practiceText?.takeIf { it.isNotBlank() },
            item.ingredientText?.takeIf { it.isNotBlank() },
            item.remarkText?.takeIf { it.isNotBlank() }
        )
        if (product.isPackage) {
            val children = OrderPackageGoodsSnapshotParser.requireValidCanonical(
                product.packageItemsJson,
                "套餐标签 packageId=${product.targetId} lineId=${item.lineId}"
            )
            return children.map { child ->
                val copies =item.count.toLong() * child.quantity
                require(copies <= Int.MAX_VALUE) {
                    "套餐标签份数溢出 item=$item product=$product child=$child"
                }
                OrderGoodsLabelPrintJob(
                    goodsId = child.goodsId,
                    lines = listOf(child.goodsName, "x1") + detailLines,
                    copies = copies.toInt()
                )
            }
        }

        // Weighed dishes print one label carrying the weight text, while other lines print count
        // copies showing x1.
        val quantity =if (item.weightDishes) {
            require(item.quantity?.signum() == 1) {
                "标签重量无效 item=$item product=$product"
            }
            item.quantityText
        } else {
            "x1"
        }
        return listOf(OrderGoodsLabelPrintJob(
            goodsId = product.targetId,
            lines = listOf(item.name, quantity) + detailLines,
            copies =if (item.weightDishes) 1 else item.count
        ))
    }
}
