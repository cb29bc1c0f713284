/*
 * Immutable data naming the tab, item ids, display name and current enabled flag for a status
 * change.
 */
package com.selvero.xyxpos.pos.bean.goods

import com.selvero.xyxpos.core.data.goods.GoodsStatusTargetType

data class GoodsManageStatusChangeUiState(
    val tab: GoodsManageTab,
    val itemIds: List<Long>,
    val displayName: String,
    val currentEnabled: Boolean,
    val targetType: GoodsStatusTargetType? = null,
    val wholeGoodsId: Long? = null
)
