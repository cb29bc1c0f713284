/*
 * Builds and parses the key and value strings of per-shop dirty-inventory markers. A key joins the
 * namespace, shop id, target type, target id and spec id with colons, and its value is the
 * version. parse reverses markerKey for one expected shop and returns null when the shape does not
 * fit.
 */
package com.selvero.xyxpos.core.data.goods

internal object GoodsInventoryDirtyOutboxPolicy {
    private const val KEY_NAMESPACE = "goods.inventory.dirty.v1"
    private const val SEPARATOR = ":"

    fun keyPrefix(
        shopId: Long
    ): String {
        // The trailing separator stops shop 1's prefix from matching keys of shop 12, e.g.
        // "goods.inventory.dirty.v1:1:".
        return "$KEY_NAMESPACE$SEPARATOR$shopId$SEPARATOR"
    }

    fun markerKey(
        shopId: Long,
        targetType: String,
        targetId: Long,
        specId: Long
    ): String {
        return "${keyPrefix(shopId)}$targetType$SEPARATOR$targetId$SEPARATOR$specId"
    }

    fun markerValue(
        version: Int?
    ): String {
        return (version ?: 0).toString()
    }

    fun matchesVersion(
        markerValue: String?,
        version: Int?
    ): Boolean {
        // A null version matches "0"; a non-numeric or null marker never matches.
        return markerValue?.toIntOrNull() == (version ?: 0)
    }

    internal fun parse(
        key: String,
        value: String,
        expectedShopId: Long
    ): GoodsInventoryDirtyMarker? {
        val prefix = keyPrefix(expectedShopId)
        if (!key.startsWith(prefix)) return null
        val payload = key.removePrefix(prefix).split(SEPARATOR)
        // A target type holding a colon splits into more than three parts and is rejected.
        if (payload.size != 3) return null
        val targetType = payload[0].takeIf { it.isNotBlank() } ?: return null
        val targetId = payload[1].toLongOrNull() ?: return null
        val specId = payload[2].toLongOrNull() ?: return null
        val version = value.toIntOrNull() ?: return null
        return GoodsInventoryDirtyMarker(
            shopId = expectedShopId,
            targetType = targetType,
            targetId = targetId,
            specId = specId,
            version = version
        )
    }
}
