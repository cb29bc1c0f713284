/*
 * Turns the selected recharge activity and the entered amount into an execution plan with the
 * promotion target id and the gift amount. An activity applies only when its targetId is positive;
 * otherwise the plan has a null target and a zero gift.
 */
@file:JvmName("MemberRechargeExecutionPlanKt")

package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.pos.bean.member.MemberRechargeActivityAmountUiState
import java.math.BigDecimal
import java.math.RoundingMode

const val MEMBER_PROMOTION_TYPE_FIXED = "FIXED"
const val MEMBER_PROMOTION_TYPE_PERCENTAGE = "PERCENTAGE"

fun resolveMemberRechargeExecutionPlan(
    activity: MemberRechargeActivityAmountUiState?,
    amount: BigDecimal,
): MemberRechargeExecutionPlan {
    val promotionTargetId = activity?.targetId?.takeIf { it > 0L }
    val giftAmount = if (activity != null && promotionTargetId != null) {
        calculateMemberRechargeGiftAmount(
            type = activity.type,
            minimumAmount = activity.standards,
            value = activity.value,
            amount = amount,
        )
    } else {
        BigDecimal.ZERO
    }
    return MemberRechargeExecutionPlan(
        promotionTargetId = promotionTargetId,
        giftAmount = giftAmount,
    )
}

//百分比按充值金额计算赠送；其他类型需达到最低金额才赠送固定值
fun calculateMemberRechargeGiftAmount(
    type: String,
    minimumAmount: BigDecimal,
    value: BigDecimal,
    amount: BigDecimal,
): BigDecimal {
    val gift = when (type) {
        // For example, amount 100.00 with value 5 gives 500.00, which moves left to 5.0000 and
        // truncates to 5.00.
        MEMBER_PROMOTION_TYPE_PERCENTAGE -> amount.multiply(value)
            .movePointLeft(2)
            .setScale(2, RoundingMode.DOWN)

        else -> {
            value.takeIf { amount >= minimumAmount } ?: BigDecimal.ZERO
        }
    }
    // A negative product or a negative fixed value gives a gift of zero, never a negative gift.
    return gift.coerceAtLeast(BigDecimal.ZERO)
}
