/*
 * Holds one member payment and checks it on construction. It throws IllegalArgumentException
 * unless all ids are positive and the amount is above zero.
 */
package com.selvero.xyxpos.selforder.ui

import java.math.BigDecimal

data class SelfMemberPaymentRequest(
    val orderId: Long,
    val amount: BigDecimal,
    val methodId: Long,
    val memberId: Long
) {
    init {
        require(orderId > 0) { "会员支付订单 ID 无效" }
        require(amount > BigDecimal.ZERO) { "会员支付金额无效" }
        require(methodId > 0) { "会员支付方式 ID 无效" }
        require(memberId > 0) { "会员 ID 无效" }
    }

    /**
     * A null candidate never matches.
     */
    fun matchesMember(candidateMemberId: Long?): Boolean {
        return candidateMemberId != null && candidateMemberId == memberId
    }
}
