/*
 * Turns a per-item content-type function into a lookup by list index over a fixed item list.
 */
package com.selvero.xyxpos.kds.dialog

import com.selvero.xyxpos.kds.bean.KdsReminderItemUiState

class KdsReminderContentType(
    private val contentType: (KdsReminderItemUiState) -> Any?,
    private val items: List<KdsReminderItemUiState>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws when the index lies outside the list.
        return contentType(items[index])
    }
}
