/*
 * Holds one dirty-inventory marker and builds its storage key and value through
 * GoodsInventoryDirtyOutboxPolicy, so written markers round-trip through its parse.
 */
package com.selvero.xyxpos.core.data.goods

internal data class GoodsInventoryDirtyMarker(
    val shopId: Long,
    val targetType: String,
    val targetId: Long,
    val specId: Long,
    val version: Int
) {
    val key: String
        get() = GoodsInventoryDirtyOutboxPolicy.markerKey(
            shopId = shopId,
            targetType = targetType,
            targetId = targetId,
            specId = specId
        )
    val value: String
        get() = GoodsInventoryDirtyOutboxPolicy.markerValue(version)
    /**
     * Leaves out shopId and specId, so every spec of one target shares it.
     */
    val targetCacheKey: String
        get() = "${targetType}_$targetId"
}
