/*
 * Holds a fixed item list and draws the reminder record row for the item at a given index.
 */
package com.selvero.xyxpos.kds.dialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.kds.bean.KdsReminderItemUiState

class KdsReminderItemContent(
    private val items: List<KdsReminderItemUiState>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within the list captured at construction.
        KdsReminderRecordRow(items[index])
    }
}
