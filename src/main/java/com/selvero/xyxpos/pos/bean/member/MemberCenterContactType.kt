/*
 * The kinds of contact detail that a member center contact item can carry in its type field.
 */
package com.selvero.xyxpos.pos.bean.member

enum class MemberCenterContactType {
    PHONE,
    EMAIL,
    BIRTHDAY,
    SEX,
    ADDRESS
}
