/*
 * Turns a completed member top-up into receipt lines and submits them to the shared print
 * coordinator. submitMemberRechargePrint calls buildMemberRechargeReceiptLines to build the lines.
 * That function takes member details from the completion's origin, amounts from
 * resolveMemberRechargeReceiptAmounts and the posted gift, and the pay number from the
 * completion's payment. The coordinator then prints the lines for the member, with the origin's
 * token passed as the expected shop token.
 */
package com.selvero.xyxpos.pos.member

import android.content.Context

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.member.MemberRechargePostedAmounts
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R as PosR

import java.math.BigDecimal

internal fun submitMemberRechargePrint(
    context: Context,
    completion: MemberRechargeCompletion,
    posted: MemberRechargePostedAmounts,
) {
    val origin = completion.origin
    val receiptLines = buildMemberRechargeReceiptLines(context, completion, posted)
    val printAccepted = CorePrintCoordinatorStore.get().printMemberAction(
        memberId = origin.member.memberId,
        lines = receiptLines,
        expectedShopToken = origin.token,
    )
    // If the coordinator refuses the print, this throws IllegalStateException, and its message
    // carries the payment, the token and the full receipt lines.
    check(printAccepted) {
        "${completion.payment} token=${origin.token} lines=$receiptLines"
    }
}

fun buildMemberRechargeReceiptLines(
    context: Context,
    completion: MemberRechargeCompletion,
    posted: MemberRechargePostedAmounts,
): List<String> {
    val origin = completion.origin
    val member = origin.member
    // The printed balance is the member's stored balance and may be null. The gift comes from the
    // posted amounts, not from the origin.
    val amounts = resolveMemberRechargeReceiptAmounts(
        currentBalanceAmount = member.balanceAmount,
        actualAmount = origin.amount,
        giftAmount = posted.gift,
    )
    // A blank member name falls back to the numeric member ID. Other blank fields, and a null pay
    // number, print as "--".
    return listOf(
        context.getString(
            R.string.print_member_format,
            member.memberName.ifBlank { member.memberId.toString() },
        ),
        context.getString(R.string.print_member_no_format, member.memberCode.ifBlank { "--" }),
        context.getString(R.string.print_phone_format, member.phone.ifBlank { "--" }),
        context.getString(R.string.print_type_member_top_up),
        "${context.getString(PosR.string.pos_actual_top_up_amount).trimEnd(*charArrayOf())}: ${amounts.actualAmount.money()}",
        "${context.getString(PosR.string.pos_gift_amount).trimEnd(*charArrayOf())}: ${amounts.giftAmount.money()}",
        "${context.getString(PosR.string.pos_total_received).trimEnd(*charArrayOf())}: ${amounts.totalReceivedAmount.money()}",
        "${context.getString(PosR.string.pos_current_account_balance).trimEnd(*charArrayOf())}: ${amounts.currentBalanceAmount?.money() ?: "--"}",
        context.getString(R.string.print_payment_format, origin.paymentLabel.ifBlank { "--" }),
        context.getString(R.string.print_payment_no_format, completion.payment.payNo.orEmpty().ifBlank { "--" }),
        "----------------",
    )
}

/**
 * Asks the shared formatter not to trim trailing zeros.
 */
private fun BigDecimal.money(): String = CoreMoneyFormatter.formatDisplayNumber(this, trimTrailingZeros = false)
