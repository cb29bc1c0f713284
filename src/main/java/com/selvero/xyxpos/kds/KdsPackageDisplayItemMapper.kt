/*
 * Builds a KDS work item from a package order item that lists only the child goods whose stall
 * passes this station's stall binding, each shown as a "name × quantity" line.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.order.OrderPackageGoodsSnapshotParser
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.kds.KdsStationSettings

internal fun OrderPackageItemEntity.toKdsDisplayItem(
    stationSettings: KdsStationSettings
): KdsWorkItem? {
    val visibleChildren = parseKdsPackageChildren(items).filter { child ->
        KdsStationItemScopePolicy.includes(
            stallId = child.stallId,
            bindingMode = stationSettings.stallBindingMode,
            boundStallIds = stationSettings.boundStallIds
        )
    }
    // Gives no work item when no child belongs to this station's stalls, so a package with nothing
    // for this station yields null rather than an empty entry.
    if (visibleChildren.isEmpty()) {
        return null
    }
    return KdsWorkItem(
        packageItem = this,
        packageChildLines = visibleChildren.map { child ->
            "${child.name} × ${child.quantity}"
        }
    )
}

internal fun parseKdsPackageChildren(content: String?): List<KdsPackageChildSnapshot> {
    // Keeps each child's goods name, quantity and stall id from the parser's output, in the
    // parser's order.
    return OrderPackageGoodsSnapshotParser.parse(content).map { child ->
        KdsPackageChildSnapshot(
            name = child.goodsName,
            quantity = child.quantity,
            stallId = child.stallId
        )
    }
}
