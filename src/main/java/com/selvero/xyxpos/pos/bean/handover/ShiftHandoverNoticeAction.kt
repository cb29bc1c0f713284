/*
 * Lists the action kinds a handover notice card's actionType field can hold.
 */
package com.selvero.xyxpos.pos.bean.handover

/**
 * 交接前置状态卡动作标识。
 */
enum class ShiftHandoverNoticeAction {
    INCLUDE_MEMBER_BALANCE,
    EXCLUDE_MEMBER_BALANCE,
    OPEN_UNSETTLED_ORDERS
}
