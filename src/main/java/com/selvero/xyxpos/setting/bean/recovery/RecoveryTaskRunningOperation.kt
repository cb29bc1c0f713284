/*
 * Pairs a running recovery action with a task id that defaults to null.
 */
package com.selvero.xyxpos.setting.bean.recovery

data class RecoveryTaskRunningOperation(
    val action: RecoveryTaskAction,
    val taskId: String? = null
)
