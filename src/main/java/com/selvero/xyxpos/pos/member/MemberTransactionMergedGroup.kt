/*
 * Pairs a top-up balance record with its gift record, plus firstIndex.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.member.MemberBalanceRecordEntity

internal data class MemberTransactionMergedGroup(
    val firstIndex: Int,
    val topUpRecord: MemberBalanceRecordEntity,
    val giftRecord: MemberBalanceRecordEntity,
)
