/*
 * Carries member identity with amount and balance texts for the member-pay confirmation.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfMemberPayConfirmUiState(
    val memberName: String,
    val memberId: Long,
    val memberNo: String,
    val memberMobile: String,
    val amountText: String,
    val balanceText: String,
)
