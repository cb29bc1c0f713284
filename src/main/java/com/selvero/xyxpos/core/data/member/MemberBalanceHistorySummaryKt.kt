/*
 * Folds member balance records into a summary. Only records whose trimmed, case-insensitive action
 * is IN count. Their amounts are added to the top-up total when the type is RECHARGE, or to the
 * gift total when the type is GIFT. Any other type is ignored.
 */
@file:JvmName("MemberBalanceHistorySummaryKt")

package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

fun Iterable<MemberBalanceRecordEntity>.toMemberBalanceHistorySummary(): MemberBalanceHistorySummary {
    var cumulativeTopUpAmount = BigDecimal.ZERO
    var cumulativeGiftAmount = BigDecimal.ZERO

    forEach { record ->
        val action = record.action?.trim()?.uppercase()
        if (action != "IN") return@forEach

        // A negative amount is clamped to zero, so -5 adds 0. A null amount skips the record.
        val amount = record.amount?.max(BigDecimal.ZERO) ?: return@forEach
        when (record.type?.trim()?.uppercase()) {
            "RECHARGE" -> cumulativeTopUpAmount = cumulativeTopUpAmount.add(amount)
            "GIFT" -> cumulativeGiftAmount = cumulativeGiftAmount.add(amount)
        }
    }

    return MemberBalanceHistorySummary(
        cumulativeTopUpAmount = cumulativeTopUpAmount,
        cumulativeGiftAmount = cumulativeGiftAmount
    )
}
