/*
 * Immutable description of one bottom-bar button: its action, enabled state, emphasis and width
 * weight.
 */
package com.selvero.xyxpos.pos.order

data class OrderBottomActionButtonUiState(
    val type: OrderBottomActionType,
    val enabled: Boolean,
    val primary: Boolean,
    val layoutWeight: Float = 1f,
)
