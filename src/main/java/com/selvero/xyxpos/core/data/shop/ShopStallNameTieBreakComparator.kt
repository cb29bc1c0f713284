package com.selvero.xyxpos.core.data.shop

/**
 * Wraps a base order; the stall name decides only when the base comparator returns zero.
 */
class ShopStallNameTieBreakComparator(
    private val base: Comparator<ShopStallEntity>
) : Comparator<ShopStallEntity> {
    override fun compare(first: ShopStallEntity, second: ShopStallEntity): Int {
        val result = base.compare(first, second)
        if (result != 0) {
            return result
        }
        // Ties fall back to the stall name, treating a missing name as empty
        return compareValues(first.name.orEmpty(), second.name.orEmpty())
    }
}
