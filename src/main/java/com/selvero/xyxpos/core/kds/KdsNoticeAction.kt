/*
 * Lists the kinds of kitchen display event, which KdsNotice sorts into timeout and dialog groups.
 */
package com.selvero.xyxpos.core.kds

enum class KdsNoticeAction {
    NEW_ORDER,
    ADD_DISH,
    ADVANCE,
    ROLLBACK,
    MOVE_TABLE,
    REFUND_DISH,
    REFUND_ORDER,
    CANCEL_ORDER,
    URGE_ORDER,
    URGE_DISH,
    CHANGE_REMARK,
    TIMEOUT_WARNING,
    TIMEOUT,
    TIMEOUT_SERIOUS,
}
