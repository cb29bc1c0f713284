/*
 * Returns null for every task, so all recovery rows share one content type.
 */
package com.selvero.xyxpos.setting.dialog

import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState

object RecoveryTaskNullItemKey : Function1<RecoveryTaskRowUiState, Nothing?> {
    override fun invoke(task: RecoveryTaskRowUiState): Nothing? = null
}
