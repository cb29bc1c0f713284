/*
 * Turns a confirmed quantity dialog state into an advance request through OrderUtil.advanceKdsItem
 * and returns its nullable result to the suspending caller.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.order.KdsDishAdvanceResult
import com.selvero.xyxpos.core.data.order.KdsDishItemType
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.kds.bean.KdsOrderQuantityDialogUiState

internal suspend fun KdsActivity.confirmQuantityDialogResult(
    current: KdsOrderQuantityDialogUiState
): KdsDishAdvanceResult? {
    // As an expression this when is exhaustive without an else, and GOODS and PACKAGE pass the
    // same arguments except the boolean, which is true only for PACKAGE.
    return when (current.itemType) {
        KdsDishItemType.GOODS -> OrderUtil.advanceKdsItem(
            current.itemId,
            false,
            current.selectedQuantity,
            current.sourceStage.toOrderGoodsKdsProcess()
        )
        KdsDishItemType.PACKAGE -> OrderUtil.advanceKdsItem(
            current.itemId,
            true,
            current.selectedQuantity,
            current.sourceStage.toOrderGoodsKdsProcess()
        )
    }
}
