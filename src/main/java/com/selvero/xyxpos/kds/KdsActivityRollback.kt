/*
 * Rolls back the chosen KDS dish items of one order card, one item at a time. Each item goes to
 * OrderUtil.rollbackKdsItem with a quantity and a flag that is true for packages and false for
 * plain goods. A failure on one item is logged and shown to the user, and the loop then moves on
 * to the next item. Only coroutine cancellation ends the loop early.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.order.KdsDishItemType
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.kds.bean.KdsOrderItemUiState
import java.util.concurrent.CancellationException

internal suspend fun KdsActivity.rollbackOrderCardItems(
    targetItems: List<KdsOrderItemUiState>,
    selectedQuantity: Int?,
    sourceProcess: OrderGoodsKdsProcess,
    operationId: String,
    orderId: Long
) {
    targetItems.forEach { state ->
        val itemId = state.itemId ?: return@forEach
        runCatching {
            // One selected quantity applies to every item; when it is null, each item uses its own
            // availableQuantity, so null with availableQuantity 3 rolls back 3.
            val quantity = selectedQuantity ?: state.availableQuantity
            when (state.itemType) {
                KdsDishItemType.GOODS -> OrderUtil.rollbackKdsItem(itemId, false, quantity, sourceProcess, operationId)
                KdsDishItemType.PACKAGE -> OrderUtil.rollbackKdsItem(itemId, true, quantity, sourceProcess, operationId)
            }
        }.onFailure { exception ->
            // Cancellation is not a rollback failure; let it propagate.
            if (exception is CancellationException) {
                throw exception
            }
            CoreLogger.e("KdsActivity", "KDS菜品撤销失败 orderId=${orderId} itemId=${itemId}", exception)
            showDishActionFailure(exception)
        }
    }
}
