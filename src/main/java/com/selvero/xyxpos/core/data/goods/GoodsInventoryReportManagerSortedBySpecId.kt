/*
 * Orders inventory entities by ascending specId, the same key runTargetReport sorts by.
 */
package com.selvero.xyxpos.core.data.goods

private class GoodsInventoryReportManagerSortedBySpecId<T>() : Comparator<GoodsInventoryEntity> {
    override fun compare(a: GoodsInventoryEntity, b: GoodsInventoryEntity): Int {
        return compareValues(a.specId, b.specId)
    }

}
