/*
 * Lists the actions the recovery policy can choose, from using local data to blocked.
 */
package com.selvero.xyxpos.sync.recovery

/**
 * 业务数据恢复动作：描述本机应如何获得权威业务数据。
 */
enum class BusinessRecoveryAction {
    USE_LOCAL_DATA,
    RESTORE_FROM_MASTER,
    WAIT_FOR_MASTER,
    RESTORE_DESK_RUNTIME_FROM_BACKEND,
    BLOCKED
}
