package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskStaffUiState

/**
 * Always returns null, so all staff cells share one content type.
 */
private class OpenDeskStaffContentTypeFunction(
    private val items: List<OpenDeskStaffUiState>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type; the lookup only checks the index
        items[index]
        return null
    }
}
