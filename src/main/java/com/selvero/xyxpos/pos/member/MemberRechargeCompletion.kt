/*
 * Turns a finished member recharge into the state for the success screen. The recharge amount
 * always comes from the origin and is formatted with trailing zeros kept. The gift amount is shown
 * only when posted amounts are known.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.member.MemberRechargePostedAmounts
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.bean.member.MemberRechargeSuccessUiState

data class MemberRechargeCompletion(
    val origin: MemberRechargeOrigin,
    val payment: RemotePaymentResult
) {
    fun toUiState(
        posted: MemberRechargePostedAmounts? = null
    ): MemberRechargeSuccessUiState {
        val rechargeAmount = CoreMoneyFormatter.formatDisplayNumber(origin.amount, trimTrailingZeros = false)
        // Without posted amounts, or with a null gift, the text is "--" and postedGiftAmount is
        // null.
        val giftAmount = posted?.gift
            ?.let { CoreMoneyFormatter.formatDisplayNumber(it, trimTrailingZeros = false) }
            ?: "--"
        return MemberRechargeSuccessUiState(
            memberName = origin.member.memberName,
            memberCode = origin.member.memberCode,
            actualAmountText = rechargeAmount,
            giftAmountText = giftAmount,
            postedGiftAmount = posted?.gift
        )
    }
}
