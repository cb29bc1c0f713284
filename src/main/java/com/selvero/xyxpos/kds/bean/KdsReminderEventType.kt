/*
 * Fourteen reminder event kinds, covering order and dish changes, stage moves and three timeout
 * grades.
 */
package com.selvero.xyxpos.kds.bean

enum class KdsReminderEventType {
    NEW_ORDER,
    ADD_DISH,
    URGE_ORDER,
    URGE_DISH,
    CHANGE_REMARK,
    REFUND_ORDER,
    CANCEL_ORDER,
    REFUND_DISH,
    MOVE_TABLE,
    STAGE_ADVANCE,
    STAGE_ROLLBACK,
    TIMEOUT_WARNING,
    TIMEOUT,
    TIMEOUT_SERIOUS,
}
