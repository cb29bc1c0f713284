/*
 * Builds a map from desk record id to the scheduled clear time stored for the current shop, or an
 * empty map when no shop is bound.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal fun loadPendingExecuteAtByDeskRecordId(context: Context): Map<Long, Long> {
    val shopId = ShopDataScope.currentShopIdOrNull() ?: return emptyMap()
    // When two tasks share a desk record id, associateBy keeps the later task's time.
    return AutoTableClearTaskStore.read(context.applicationContext, shopId)
        .associateBy(
            keySelector = { it.deskRecordId },
            valueTransform = { it.executeAtMillis }
        )
}
