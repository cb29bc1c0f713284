/*
 * Actions the top bar emits: search text edits, status item clicks, and search taps.
 */
package com.selvero.xyxpos.core.ui.topbar

sealed interface PosTopBarAction {
    data class SearchTextChange(val keyword: String) : PosTopBarAction
    data class StatusClick(val item: PosTopBarStatusUiState) : PosTopBarAction
    data object SearchClick : PosTopBarAction
}
