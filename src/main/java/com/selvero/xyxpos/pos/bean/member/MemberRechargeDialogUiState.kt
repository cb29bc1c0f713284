/*
 * Holds the member recharge dialog's data: member identity, balance, initial amount, and the
 * activity amounts and payment methods offered.
 */
package com.selvero.xyxpos.pos.bean.member

import java.math.BigDecimal

/**
 * balanceText defaults to "0" and balanceAmount to null, and neither field is derived from the
 * other.
 */
data class MemberRechargeDialogUiState(
    val memberId: Long,
    val memberName: String,
    val phone: String,
    val memberCode: String,
    val balanceText: String = "0",
    val initialAmount: String = "",
    val activityAmounts: List<MemberRechargeActivityAmountUiState> = emptyList(),
    val paymentMethods: List<MemberRechargePaymentMethodUiState> = emptyList(),
    /** 当前会员余额。 */
    val balanceAmount: BigDecimal? = null,
)
