/*
 * Makes key-value markers per inventory item: the key names shop, target and spec, and the value
 * is the one-item report's idempotency key, which matches later rebuilds and compares.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity

internal object GoodsInventoryBackendConfirmationPolicy {
    /**
     * Version must be positive but is left out of the key, so all versions of one target and spec
     * share a key.
     */
    fun key(shopId: Long, item: GoodsInventoryReportItem): String {
        require(shopId > 0L && item.targetId > 0L && item.specId >= 0L && item.version > 0)
        return "goods.inventory.backend.confirmed.v1:$shopId:${item.targetType}:${item.targetId}:${item.specId}"
    }

    /**
     * deptId serves as the shop id, and single() throws unless exactly one item results.
     */
    fun marker(entity: GoodsInventoryEntity): CoreKeyValueEntity {
        val request = GoodsInventoryReportRequestFactory.create(
            entity.deptId,
            "confirmed_inventory",
            listOf(entity)
        )
        return CoreKeyValueEntity(
            key(entity.deptId, request.items.single()),
            request.idempotencyKey
        )
    }

    /**
     * A null stored value never matches.
     */
    fun matches(value: String?, shopId: Long, item: GoodsInventoryReportItem): Boolean = value != null && value ==
        GoodsInventoryReportRequestFactory.buildIdempotencyKey(shopId, listOf(item))
}
