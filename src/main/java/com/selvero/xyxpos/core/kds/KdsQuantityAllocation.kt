/*
 * Allocates a requested quantity across item slices greedily, filling each slice in sorted order
 * and returning only items given a positive amount.
 */
package com.selvero.xyxpos.core.kds

import java.math.BigDecimal

object KdsQuantityAllocation {
    // Takes the quantity from the slices in process order, then by item id.
    fun removals(
        slices: List<KdsQuantitySlice>,
        quantity: BigDecimal,
    ): Map<Long, BigDecimal> {
        require(quantity.signum() >= 0)
        require(slices.map(KdsQuantitySlice::itemId).distinct().size == slices.size)

        var remaining = quantity
        return slices
            .sortedWith(compareBy<KdsQuantitySlice> { it.process.ordinal }.thenBy(KdsQuantitySlice::itemId))
            .mapNotNull { slice ->
                require(slice.itemId > 0L)
                require(slice.quantity.signum() > 0)

                // Example: slices of 2 and 3 with quantity 4 give 2 then 2; any quantity beyond
                // the slices' total is not allocated.
                val deduct = slice.quantity.min(remaining)
                remaining = remaining.subtract(deduct)
                if (deduct.signum() > 0) slice.itemId to deduct else null
            }
            .toMap()
    }
}
