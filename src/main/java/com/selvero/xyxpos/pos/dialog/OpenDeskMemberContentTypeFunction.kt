package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState

/**
 * Always returns null, so all member rows share one content type.
 */
private class OpenDeskMemberContentTypeFunction(
    private val items: List<OpenDeskMemberUiState>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type; the lookup only checks the index
        items[index]
        return null
    }
}
