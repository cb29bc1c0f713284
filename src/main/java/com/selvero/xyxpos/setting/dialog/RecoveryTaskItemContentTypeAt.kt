/*
 * Turns a per-item content-type function into an index lookup over items, the form lazy lists
 * take.
 */
package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState

class RecoveryTaskItemContentTypeAt(
    private val contentType: Function1<RecoveryTaskRowUiState, Nothing?>,
    private val items: List<RecoveryTaskRowUiState>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
