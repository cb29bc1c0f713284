/*
 * Actions a member operation menu entry can trigger.
 */
package com.selvero.xyxpos.pos.member

enum class MemberOperationAction {
    EDIT_INFO,
    EDIT_EMAIL,
    DISABLE,
    ENABLE
}
