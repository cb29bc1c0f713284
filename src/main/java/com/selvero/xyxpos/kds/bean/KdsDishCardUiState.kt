/*
 * Data class carrying one dish card's display text, quantity, priority, flags and identifiers;
 * callers must supply only orderCode, dishName, elapsedText, quantityText and priorityLevel.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * As a data class, equality and copy cover every field, including the nullable ids and stage,
 * which defaults to WAIT_GARNISH.
 */
data class KdsDishCardUiState(
    val orderCode: String,
    val dishName: CoreText,
    val dishNameLength: Int = 0,
    val elapsedText: CoreText,
    val quantityText: String,
    val priorityLevel: KdsPriorityLevel,
    val optionLines: List<String> = emptyList(),
    val rushMultiplierText: CoreText? = null,
    val serviceType: KdsOrderServiceType = KdsOrderServiceType.DINE_IN,
    val urged: Boolean = false,
    val completed: Boolean = false,
    val itemId: Long? = null,
    val orderId: Long? = null,
    val orderIdentity: String = "",
    val detailId: Long? = null,
    val stage: KdsStageTabType = KdsStageTabType.WAIT_GARNISH,
)
