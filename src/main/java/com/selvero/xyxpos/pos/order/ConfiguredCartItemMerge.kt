/*
 * Adds an item to the front of a mutable list of selected cart lines, either as a new line or by
 * folding it into a matching line. It returns the id of the line that now holds the item. A merged
 * line gets a summed count and freshly formatted totals, and keeps all its other fields, including
 * its line id.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

import java.math.BigDecimal

// Weighed items are always added as new lines; other items merge into a line
// with the same configuration, pricing, discount and remark.
internal fun MutableList<StartOrderSelectedItemUiState>.mergeConfiguredItem(
    item: StartOrderSelectedItemUiState,
): Long {
    if (item.weightDishes) {
        add(0, item)
        return item.lineId
    }

    // Items without a configuration key never merge. The first match in list order wins, and that
    // is the newest line, because new lines are inserted at index 0.
    val existingIndex =
        if (item.configurationKey != null) {
            indexOfFirst { existing ->
                existing.configurationKey == item.configurationKey &&
                    !existing.weightDishes &&
                    existing.unitPrice == item.unitPrice &&
                    existing.originalUnitPrice == item.originalUnitPrice &&
                    existing.discountStatus == item.discountStatus &&
                    existing.discountRate == item.discountRate &&
                    existing.remarkText == item.remarkText
            }
        } else {
            -1
        }
    if (existingIndex < 0) {
        add(0, item)
        return item.lineId
    }
    val existing = this[existingIndex]
    val mergedCount = existing.count + item.count
    // The total is recomputed from the existing unit price times the summed count: for example, a
    // unit price of 12.50 with counts 2 and 3 gives 12.50 × 5 = 62.50.
    val mergedTotal = existing.unitPrice.multiply(BigDecimal.valueOf(mergedCount.toLong()))
    // Only discounted lines keep an original total; otherwise originalTotalPriceText becomes null.
    val mergedOriginalTotal =
        existing.originalUnitPrice
            ?.takeIf { existing.discountStatus }
            ?.multiply(BigDecimal.valueOf(mergedCount.toLong()))
    this[existingIndex] =
        existing.copy(
            count = mergedCount,
            totalPriceText = cartCurrency(mergedTotal),
            originalTotalPriceText = mergedOriginalTotal?.let(::cartCurrency),
        )
    // Returning the existing line id tells callers which line absorbed the item, since the
    // incoming item's own id is not kept in the list.
    return existing.lineId
}

private fun cartCurrency(amount: BigDecimal): String = CoreMoneyFormatter.format(amount, true)
