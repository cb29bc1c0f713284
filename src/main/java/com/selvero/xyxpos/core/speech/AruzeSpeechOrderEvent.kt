package com.selvero.xyxpos.core.speech

/** 订单播报事件类型。 */
enum class AruzeSpeechOrderEvent {
    /** 订单备注已变更。 */
    CHANGE_REMARK,

    /** 新订单待审核。 */
    APPROVE_NEW_ORDER,

    /** 加菜待审核。 */
    APPROVE_ADD_DISH,
}
