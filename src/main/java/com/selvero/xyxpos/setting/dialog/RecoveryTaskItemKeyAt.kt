/*
 * Turns a per-item key function into an index lookup over items; an index outside the list throws.
 */
package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState

class RecoveryTaskItemKeyAt(
    private val key: Function1<RecoveryTaskRowUiState, String>,
    private val items: List<RecoveryTaskRowUiState>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
