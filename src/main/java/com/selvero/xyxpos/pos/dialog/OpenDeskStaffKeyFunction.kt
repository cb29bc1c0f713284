/*
 * Adapts a key lambda that takes index and staff into an index-only key function over a fixed
 * list.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskStaffUiState

private class OpenDeskStaffKeyFunction(
    private val key: (Int, OpenDeskStaffUiState) -> Any,
    private val items: List<OpenDeskStaffUiState>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
