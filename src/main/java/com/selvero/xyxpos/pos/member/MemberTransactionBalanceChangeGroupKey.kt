package com.selvero.xyxpos.pos.member

private data class MemberTransactionBalanceChangeGroupKey(
    val shopId: Long,
    val memberId: Long,
    val source: String,
    val payNo: String,
    val action: String,
    val transactionGroup: String,
)
