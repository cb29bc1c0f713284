package com.selvero.xyxpos.pos.bean.member

/**
 * DEFAULT is what MemberCenterActionButtonUiState uses when no action type is given.
 */
enum class MemberCenterActionType {
    DEFAULT,        // 默认行为
    MEMBER_OPERATION,   // 会员操作
    TRANSACTION_DETAIL, // 交易明细
    UPDATE_INFO,    // 更新信息
    RECHARGE        // 储值/充值
}
