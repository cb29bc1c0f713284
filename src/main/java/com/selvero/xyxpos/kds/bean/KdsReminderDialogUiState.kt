/*
 * Defaults describe a dialog still loading, not clearing, with no items or error key.
 */
package com.selvero.xyxpos.kds.bean

data class KdsReminderDialogUiState(
    val loading: Boolean = true,
    val clearing: Boolean = false,
    val items: List<KdsReminderItemUiState> = emptyList(),
    val errorMessageKey: String? = null
)
