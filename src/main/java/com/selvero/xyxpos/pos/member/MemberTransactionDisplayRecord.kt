/*
 * Pairs a primary balance record with an optional gift record for display.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.member.MemberBalanceRecordEntity

internal data class MemberTransactionDisplayRecord(
    val primaryRecord: MemberBalanceRecordEntity,
    val giftRecord: MemberBalanceRecordEntity? = null,
)
