/*
 * Recovery task actions, applying either to all tasks or to one task.
 */
package com.selvero.xyxpos.setting.bean.recovery

enum class RecoveryTaskAction {
    RETRY_ALL,
    CLEAR_ALL,
    RETRY_ONE,
    DELETE_ONE,
}
