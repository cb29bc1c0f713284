package com.selvero.xyxpos.core.data.shop

/**
 * Orders stalls by ascending id; ThenBy1 can break ties by name.
 */
class ShopInfoManagerLoadShopStallsCompareBy1 : Comparator<ShopStallEntity> {
    override fun compare(first: ShopStallEntity, second: ShopStallEntity): Int =
        compareValues(first.id, second.id)
}
