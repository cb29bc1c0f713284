/*
 * Immutable state for a quantity dialog on one dish item of an order, holding its identifiers,
 * display text, note lines, source stage and the card actions offered.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.data.order.KdsDishItemType
import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * The class does not check its numbers, so selectedQuantity is not held within maxQuantity here.
 */
data class KdsOrderQuantityDialogUiState(
    val itemId: Long,
    val itemType: KdsDishItemType = KdsDishItemType.GOODS,
    val orderId: Long,
    val batchCreatedAtMillis: Long? = null,
    val itemName: String,
    val orderCode: String,
    val quantityText: String,
    val currentQuantity: Int,
    val selectedQuantity: Int,
    val maxQuantity: Int,
    val sourceStage: KdsStageTabType,
    val availableActions: Set<KdsCardActionType>,
    val stageActionText: CoreText,
    val noteLines: List<String> = emptyList(),
    val submittingAction: KdsCardActionType? = null
)
