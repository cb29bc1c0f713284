/*
 * Holds an optional email and settling user name as nullable strings.
 */
package com.selvero.xyxpos.pos.bean.member

data class MemberTransactionDetailSupplement(
    val email: String?,
    val settleUserName: String?
)
