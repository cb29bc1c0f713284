/*
 * Immutable member details and preformatted amount and balance texts, with no logic.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfMemberPayInsufficientUiState(
    val memberName: String,
    val memberId: Long,
    val memberNo: String,
    val memberMobile: String,
    val amountText: String,
    val balanceText: String,
)
