/*
 * Advances chosen dishes on a kitchen display order card one at a time through OrderUtil and
 * collects those whose advance reports success. Each id is looked up on the card, skipped if
 * absent or not advanceable, then sent with its available quantity and a target status derived
 * from its stage. Non-cancellation failures are logged, shown to the user and counted as
 * unsuccessful, so later dishes are still attempted.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.order.KdsDishAdvanceResult
import com.selvero.xyxpos.core.data.order.KdsDishItemType
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState
import java.util.concurrent.CancellationException

// 逐个推进订单卡中的目标菜品，返回推进成功的菜品。
internal suspend fun KdsActivity.performOrderCardOperations(
    targetItemIds: List<Long>,
    card: KdsOrderCardUiState,
    operationId: String,
    orderId: Long,
): List<KdsPrintedItem> {
    val printedItems = mutableListOf<KdsPrintedItem>()
    targetItemIds.forEach { itemId ->
        val targetItem = card.items.find { it.itemId == itemId } ?: return@forEach
        if (!targetItem.canAdvanceIn(card)) return@forEach
        val targetStatus = targetItem.stage.toOrderGoodsKdsProcess()
        val result = runCatching {
            when (targetItem.itemType) {
                // The second argument separates goods (false) from packages (true); otherwise both
                // calls are identical.
                KdsDishItemType.GOODS -> OrderUtil.advanceKdsItem(itemId, false, targetItem.availableQuantity, targetStatus, operationId)
                KdsDishItemType.PACKAGE -> OrderUtil.advanceKdsItem(itemId, true, targetItem.availableQuantity, targetStatus, operationId)
            }
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            CoreLogger.e("KdsActivity", "KDS菜品推进失败 orderId=$orderId itemId=$itemId", error)
            showDishActionFailure(error)
            KdsDishAdvanceResult(false)
        }
        // The recorded quantity is the availableQuantity read before the advance call.
        if (result.success) printedItems += KdsPrintedItem(itemId, targetItem.itemType, targetItem.availableQuantity)
    }
    return printedItems
}
