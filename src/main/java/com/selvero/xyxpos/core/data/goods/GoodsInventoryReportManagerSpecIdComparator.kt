/*
 * Orders inventory entities by specId in ascending natural order.
 */
package com.selvero.xyxpos.core.data.goods

internal class GoodsInventoryReportManagerSpecIdComparator<T> : Comparator<GoodsInventoryEntity> {
    override fun compare(a: GoodsInventoryEntity, b: GoodsInventoryEntity): Int {
        // If specId is nullable, compareValues sorts null before any value.
        return compareValues(
            a.specId,
            b.specId,
        )
    }
}
