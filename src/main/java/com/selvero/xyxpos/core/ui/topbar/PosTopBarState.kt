/*
 * Top-bar display values, all defaulted: search hidden, avatar visible, empty text and no status
 * items.
 */
package com.selvero.xyxpos.core.ui.topbar

data class PosTopBarState(
    val searchVisible: Boolean = false,
    val searchHint: String = "",
    val accountAvatarVisible: Boolean = true,
    val avatarText: String = "",
    val avatarUrl: String? = null,
    val statusItems: List<PosTopBarStatusUiState> = emptyList()
)
