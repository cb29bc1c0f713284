/*
 * Models the recharge and gift amounts posted for one payment and derives them from member balance
 * records. awaitPostedRechargeAmounts retries a caller-supplied read, and
 * resolvePostedRechargeAmounts matches inbound records for one shop, member and payNo, returning a
 * result only when the recharge rows add up exactly to the expected amount.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal
import kotlinx.coroutines.delay

/**
 * 单笔充值落账金额：充值金额与赠送金额。
 */
data class MemberRechargePostedAmounts(
    val recharge: BigDecimal,
    val gift: BigDecimal,
)

// Polls until the posted recharge can be read, up to 8 attempts with a pause between them.
internal suspend fun awaitPostedRechargeAmounts(
    payNo: String,
    pause: suspend () -> Unit = { delay(500) },
    read: suspend () -> MemberRechargePostedAmounts?
): MemberRechargePostedAmounts? {
    if (payNo.isBlank()) return null
    // No pause comes before the first read, so the default pause waits at most 7 × 500 ms = 3.5 s
    // in total.
    repeat(8) { index ->
        if (index > 0) pause()
        // A null read means the recharge is not posted yet and leads to another attempt.
        read()?.let { return it }
    }
    return null
}

internal fun resolvePostedRechargeAmounts(
    records: List<MemberBalanceRecordEntity>,
    shopId: Long,
    memberId: Long,
    payNo: String,
    amount: BigDecimal
): MemberRechargePostedAmounts? {
    if (payNo.isBlank()) return null
    val matched = records.filter {
        it.shopId == shopId &&
            it.memberId == memberId &&
            it.payNo == payNo &&
            it.action == "IN"
    }
    // Records that repeat an id are counted once.
    val unique = matched.distinctBy { it.id }
    val paidRecords = unique.filter { it.type == "RECHARGE" }
    // A single null or negative recharge amount rejects the whole match instead of being skipped.
    if (paidRecords.isEmpty() || paidRecords.any { it.amount == null || it.amount.signum() < 0 }) return null
    val paid = paidRecords.fold(BigDecimal.ZERO) { total, item -> total + requireNotNull(item.amount) }
    // compareTo ignores scale, so 100.0 matches 100.00, which equals would reject.
    if (paid.compareTo(amount) != 0) return null
    val giftRecords = unique.filter { it.type == "GIFT" }
    // Gift rows are optional; with none, the gift is zero.
    if (giftRecords.any { it.amount == null || it.amount.signum() < 0 }) return null
    val gift = giftRecords.fold(BigDecimal.ZERO) { total, item -> total + requireNotNull(item.amount) }
    return MemberRechargePostedAmounts(recharge = paid, gift = gift)
}
