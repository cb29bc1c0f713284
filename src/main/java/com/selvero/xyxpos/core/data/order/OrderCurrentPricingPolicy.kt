/*
 * Reprices an order's goods and package lines from the cached catalog for the order's department
 * and returns both the stored and the projected lists. Goods lines go through the specification
 * discount calculator with the order's money context, and any line it cannot price is passed
 * through untouched.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationDiscountCalculator
import java.math.BigDecimal

internal object OrderCurrentPricingPolicy {

    fun project(
        order: OrderInfoEntity,
        items: List<OrderGoodsItemEntity>,
        packages: List<OrderPackageItemEntity>,
        catalog: GoodsInfoCacheSnapshot
    ): OrderCurrentPricingItems {
        // Terminal orders are not repriced, so the originals and the projection are the same lists
        // and changed is false.
        if (OrderLifecycleStatus.fromStorageValue(order.orderStatus).isTerminal()) {
            return OrderCurrentPricingItems(
                originalItems = items,
                originalPackages = packages,
                items = items,
                packages = packages
            )
        }

        val context = OrderMoneyCalculationContext.fromOrder(order)
        val projectedItems = items.map { item ->
            if (item.tempPriceChange == true) {
                return@map item
            }

            // A line whose goods is absent from the catalog or belongs to another department keeps
            // its stored values.
            val goods = catalog.goodsById[item.goodsId]?.takeIf { it.deptId == order.deptId }
                ?: return@map item
            val specification = catalog.specificationRelationsById[item.specId]
                ?.takeIf { it.deptId == order.deptId && it.goodsId == item.goodsId }
            // A line with a positive spec id needs a matching specification, while a null or zero
            // spec id prices from the goods alone.
            if ((item.specId ?: 0L) > 0 && specification == null) {
                return@map item
            }

            // The specification price takes precedence over the goods price, and a missing or
            // negative price leaves the line as stored.
            val originalPrice = (specification?.price ?: goods.price)
                ?.takeIf { it.signum() >= 0 }
                ?: return@map item
            val pricing = GoodsSpecificationDiscountCalculator.calculate(
                originalPrice = originalPrice,
                specificationDiscountStatus = specification?.discountStatus,
                specificationDiscountRate = specification?.discountRate,
                goodsDiscountStatus = goods.discountStatus,
                goodsDiscountRate = goods.discountRate,
                money = context
            )
            // Each amount keeps its stored BigDecimal when it is numerically equal, so a stored
            // 10.0 against a calculated 10.00 stays 10.0 and does not count as a change.
            item.copy(
                price = item.price.retainOrPrice(pricing.originalPrice),
                discountPrice = item.discountPrice.retainOrPrice(pricing.discountedPrice),
                vipPrice = item.vipPrice.retainOrPrice(
                    specification?.vipPrice ?: goods.vipPrice ?: pricing.originalPrice
                ),
                discountRate = pricing.discountRate,
                discountStatus = pricing.isDiscounted
            )
        }

        val projectedPackages = packages.map { item ->
            val pricing = catalog.packagesById[item.packageId]
                ?.takeIf { it.deptId == order.deptId }
                ?.price
                ?.takeIf { it.signum() >= 0 }
                ?.let { context.round(it) }
                ?: return@map item

            item.copy(
                price = item.price.retainOrPrice(pricing)
            )
        }

        return OrderCurrentPricingItems(
            originalItems = items,
            originalPackages = packages,
            items = projectedItems,
            packages = projectedPackages
        )
    }

    // Keeps the stored amount when it equals the calculated one in value, otherwise uses the calculated one.
    private fun BigDecimal?.retainOrPrice(calculated: BigDecimal): BigDecimal {
        return this?.takeIf { it.compareTo(calculated) == 0 } ?: calculated
    }
}
