/*
 * Derives an order's goods income and splits it across dish sales rows in proportion to unit price
 * times quantity. Package rows get their weights from their children's shares of income.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import java.math.BigDecimal
import java.math.RoundingMode

fun calculateDailyDishGoodsIncome(
    order: OrderInfoEntity,
    additionalAmount: BigDecimal,
    taxAmount: BigDecimal
): BigDecimal {
    // Null amounts count as zero, and every deduction is subtracted unchecked, so the result can
    // go negative.
    val payableAmount = (order.actualAmount ?: BigDecimal.ZERO)
        .subtract(order.couponAmount ?: BigDecimal.ZERO)
    return payableAmount
        .subtract(order.serviceFee ?: BigDecimal.ZERO)
        .subtract(additionalAmount)
        .subtract(taxAmount)
}

internal fun allocateDailyDishSalesIncome(
    sources: List<DailyDishSalesSource>,
    goodsIncome: BigDecimal
): List<DailyDishSalesEntry> {
    val totalWeight = sources.fold(BigDecimal.ZERO) { total, source ->
        total + source.weights.fold(BigDecimal.ZERO) { sourceTotal, weight ->
            sourceTotal + weight.unitPrice * weight.quantity
        }
    }
    return sources.map { source ->
        val salesAmount = if (totalWeight.signum() == 0) {
            BigDecimal.ZERO
        } else {
            // Each per-unit share is floored to 4 decimals before it is multiplied by quantity:
            // income 90, total 30 and weight (10, 2) give 30.0000 × 2 = 60.
            source.weights.fold(BigDecimal.ZERO) { total, weight ->
                total + (goodsIncome * weight.unitPrice)
                    .divide(totalWeight, 4, RoundingMode.FLOOR) * weight.quantity
            }
        }
        source.entry.copy(salesAmount = salesAmount)
    }
}

fun buildDailyPackageIncomeWeights(
    entry: DailyDishSalesEntry,
    packagePrice: BigDecimal
): List<DailyDishIncomeWeight> {
    val quantity = BigDecimal.valueOf(entry.salesQuantity.toLong())
    val totalChildrenIncome = entry.children.fold(BigDecimal.ZERO) { total, child ->
        total + child.salesAmount * BigDecimal.valueOf(child.salesQuantity.toLong())
    }
    // Without positive child income, the package price stands as a single weight at the package
    // quantity.
    if (totalChildrenIncome.signum() <= 0) {
        return listOf(DailyDishIncomeWeight(packagePrice, quantity))
    }
    return entry.children.map { child ->
        DailyDishIncomeWeight(
            unitPrice = (
                packagePrice * (child.salesAmount * BigDecimal.valueOf(child.salesQuantity.toLong()))
                    .divide(totalChildrenIncome, 6, RoundingMode.DOWN)
                ).setScale(4, RoundingMode.FLOOR),
            quantity = quantity
        )
    }
}
