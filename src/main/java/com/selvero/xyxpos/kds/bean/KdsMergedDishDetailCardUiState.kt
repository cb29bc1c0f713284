/*
 * Describes one order's entry in a merged dish detail view as an immutable value, so changes are
 * made by copying it with new field values.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.data.order.KdsDishItemType
import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * Only orderCode, elapsedText, quantityText and priorityLevel have no defaults, and the ids and
 * batch timestamp stay null when unknown.
 */
data class KdsMergedDishDetailCardUiState(
    val orderCode: String,
    val orderId: Long? = null,
    val orderIdentity: String = "",
    val batchCreatedAtMillis: Long? = null,
    val itemType: KdsDishItemType = KdsDishItemType.GOODS,
    val stage: KdsStageTabType = KdsStageTabType.WAIT_GARNISH,
    val availableQuantity: Int = 1,
    val serviceType: KdsOrderServiceType = KdsOrderServiceType.DINE_IN,
    val elapsedText: CoreText,
    val quantityText: String,
    val priorityLevel: KdsPriorityLevel,
    val noteLines: List<String> = emptyList(),
    val rushMultiplierText: CoreText? = null,
    val urged: Boolean = false,
    val completed: Boolean = false,
    val itemId: Long? = null
)
