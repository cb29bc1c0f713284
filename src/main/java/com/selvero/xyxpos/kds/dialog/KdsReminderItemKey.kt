/*
 * Turns a per-item key function into a lookup by list index over a fixed list, with non-null keys.
 */
package com.selvero.xyxpos.kds.dialog

import com.selvero.xyxpos.kds.bean.KdsReminderItemUiState

class KdsReminderItemKey(
    private val key: (KdsReminderItemUiState) -> Any,
    private val items: List<KdsReminderItemUiState>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
