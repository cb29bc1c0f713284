package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.data.order.KdsDishItemType
import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * 单道菜品的展示状态。
 */
data class KdsOrderItemUiState(
    val name: CoreText,
    val quantityText: String,
    val noteLines: List<String> = emptyList(),
    val completed: Boolean = false,
    val tagText: CoreText? = null,
    val itemId: Long? = null,
    val itemType: KdsDishItemType = KdsDishItemType.GOODS,
    val orderId: Long? = null,
    val detailId: Long? = null,
    val stage: KdsStageTabType = KdsStageTabType.WAIT_GARNISH,
    val availableQuantity: Int = 1,
    val selected: Boolean = false,
    val urged: Boolean = false
)
