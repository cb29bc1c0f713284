/*
 * Adapts a key lambda that takes index and member into an index-only key function over a fixed
 * list.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState

private class OpenDeskMemberKeyFunction(
    private val key: (Int, OpenDeskMemberUiState) -> Any,
    private val items: List<OpenDeskMemberUiState>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
