/*
 * Turns a per-member key function into the index-based key callback of a lazy grid.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState

private class QuickOrderMemberResultsItemKey(
    private val key: (OpenDeskMemberUiState) -> Any,
    private val items: List<OpenDeskMemberUiState>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
