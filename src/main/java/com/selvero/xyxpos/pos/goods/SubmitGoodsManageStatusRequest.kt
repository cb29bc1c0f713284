/*
 * Turns a status change request into a submit call that sets the opposite of currentEnabled, and
 * returns the submit's Boolean result unchanged.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.pos.bean.goods.GoodsManageStatusChangeUiState

internal suspend fun submitGoodsManageStatusRequest(request: GoodsManageStatusChangeUiState): Boolean {
    return submitGoodsManageStatusChange(
        tab = request.tab,
        itemIds = request.itemIds,
        newEnabled = !request.currentEnabled,
        targetType = request.targetType,
        wholeGoodsId = request.wholeGoodsId,
    )
}
