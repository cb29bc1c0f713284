package com.selvero.xyxpos.core.data.shop

/**
 * Orders stalls by ascending id; ShopStallNameTieBreakComparator can break ties by name.
 */
class ShopStallIdComparator : Comparator<ShopStallEntity> {
    override fun compare(first: ShopStallEntity, second: ShopStallEntity): Int =
        compareValues(first.id, second.id)
}
