package com.selvero.xyxpos.pos.bean.member

/**
 * 会员交易页 UI 状态
 */
data class MemberTransactionUiState(
    val breadcrumbText: String,
    val pageTitle: String,
    val datePreset: MemberTransactionDatePreset = MemberTransactionDatePreset.THIS_MONTH,
    val searchPlaceholder: String,
    val transactionTypes: List<MemberTransactionType>,
    val records: List<MemberTransactionRecordUiState>,
    val searchPlaceholderResId: Int? = null
)
