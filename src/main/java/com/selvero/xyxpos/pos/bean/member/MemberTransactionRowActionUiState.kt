/*
 * Pairs a row action's label, with an optional resource id, with its action type.
 */
package com.selvero.xyxpos.pos.bean.member

data class MemberTransactionRowActionUiState(
    val text: String,
    val actionType: MemberTransactionRowActionType,
    val textResId: Int? = null
)
