/*
 * Names the two actions a row can carry: detail and recharge revoke.
 */
package com.selvero.xyxpos.pos.bean.member

enum class MemberTransactionRowActionType {
    DETAIL,
    REVOKE_RECHARGE
}
