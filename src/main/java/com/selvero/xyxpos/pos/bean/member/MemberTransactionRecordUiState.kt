/*
 * Carries display-ready data for one row of a member transaction list, with row actions, detail
 * fields and an optional revoke dialog.
 */
package com.selvero.xyxpos.pos.bean.member

import androidx.annotation.StringRes

/**
 * Amounts are preformatted strings that default to "--" when not given; payMethodResId, when set,
 * must be a string resource id.
 */
data class MemberTransactionRecordUiState(
    val id: Long,
    val memberId: Long? = null,
    val transactionTime: String,
    val transactionType: MemberTransactionType,
    val memberName: String,
    val phone: String,
    val memberCode: String,
    val payMethod: String,
    val topUpBalanceChangeAmount: String = "--",
    val giftBalanceChangeAmount: String = "--",
    val payNo: String? = null,
    val operatorReference: String? = null,
    val operatorOccurredAtUtc: String? = null,
    val actions: List<MemberTransactionRowActionUiState>,
    val detailFields: List<MemberTransactionDetailFieldUiState>,
    val revokeDialog: MemberTransactionRevokeDialogUiState? = null,
    @param:StringRes
    val payMethodResId: Int? = null,
    val pointsChangeAmount: String = "--"
)
