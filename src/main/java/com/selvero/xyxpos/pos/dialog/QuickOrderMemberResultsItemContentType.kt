/*
 * Adapts a per-member content-type function into the index-based callback a lazy grid calls,
 * looking up the member at each index.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState

private class QuickOrderMemberResultsItemContentType(
    private val contentType: (OpenDeskMemberUiState) -> Any?,
    private val items: List<OpenDeskMemberUiState>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
