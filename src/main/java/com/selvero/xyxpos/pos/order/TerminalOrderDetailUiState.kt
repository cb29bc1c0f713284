/*
 * Keeps a loaded order detail with the shop scope it was loaded under, and returns it only while
 * the requested order id, shop id and scope generation all still match; with no scope the
 * generation check always fails.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState

internal data class TerminalOrderDetailUiState(
    val order: StoreOrderDetailUiState? = null,
    val failed: Boolean = false,
    val scope: ShopDataScopeToken? = null,
) {
    fun visibleOrder(
        orderId: Long?,
        shopId: Long?,
        generation: Long,
    ): StoreOrderDetailUiState? {
        val currentOrder = order ?: return null
        if (currentOrder.id != orderId) return null
        if (scope?.shopId != shopId) return null
        return currentOrder.takeIf { scope?.generation == generation }
    }
}
