/*
 * Decides whether a payment may be accepted or committed. It compares amounts in minor units and
 * checks that the currency rule and order state still fit the frozen session request. Amounts are
 * converted with CoreMoneyFormatter.toMinorUnit, using either the request's scale and calculation
 * or the formatter's current defaults. Any exception from parsing or conversion is caught and
 * yields false. The commit checks take into account whether the confirmation came from the remote
 * side, offline, or elsewhere.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import java.math.BigDecimal

/**
 * Compares payment amounts in minor units using the currency rule captured when the payment
 * session was frozen.
 */
internal object OrderPaymentMinorUnitPolicy {
    /**
     * Compares the converted amount against the request's stored minor-unit value rather than
     * re-deriving the expected side, and a failed conversion counts as a mismatch.
     */
    fun amountsMatch(actual: BigDecimal, request: OrderPaymentSessionRequest): Boolean = runCatching {
        CoreMoneyFormatter.toMinorUnit(actual, request.currencyScale, request.currencyCalculation) ==
            request.requestedMinorUnit
    }.getOrDefault(false)

    fun currentRuleMatches(
        request: OrderPaymentSessionRequest,
        money: OrderMoneyCalculationContext,
    ): Boolean = money.decimalPlaces == request.currencyScale &&
        money.calculation == request.currencyCalculation

    fun currentRuleAllowsCommit(
        request: OrderPaymentSessionRequest,
        factOrigin: OrderPaymentCommitFactOrigin,
        money: OrderMoneyCalculationContext,
    ): Boolean = ruleAllowsCommit(
        factOrigin = factOrigin,
        frozenScale = request.currencyScale,
        frozenCalculation = request.currencyCalculation,
        currentScale = money.decimalPlaces,
        currentCalculation = money.calculation,
    )

    /**
     * Remote confirmations are accepted regardless of rule changes; any other origin requires the
     * frozen scale and calculation to still be the current ones.
     */
    internal fun ruleAllowsCommit(
        factOrigin: OrderPaymentCommitFactOrigin,
        frozenScale: Int,
        frozenCalculation: ShopCurrencyCalculation,
        currentScale: Int,
        currentCalculation: ShopCurrencyCalculation,
    ): Boolean = factOrigin == OrderPaymentCommitFactOrigin.REMOTE_CONFIRMED ||
        (frozenScale == currentScale && frozenCalculation == currentCalculation)

    /**
     * An offline confirmation requires the remaining amount to equal the frozen one exactly;
     * other confirmations only require it not to have grown. Both require the order revision not
     * to have gone backwards.
     */
    fun orderSnapshotAllowsCommit(
        factOrigin: OrderPaymentCommitFactOrigin,
        frozen: OrderPaymentMutationSnapshot,
        current: OrderPaymentMutationSnapshot,
    ): Boolean = if (factOrigin == OrderPaymentCommitFactOrigin.OFFLINE_CONFIRMED) {
        // An unparsable remaining amount becomes null and fails the check, and compareTo ignores
        // scale, so 10.0 and 10.00 count as equal.
        val currentRemaining = current.canonicalRemainingAmount.toBigDecimalOrNull()
        val frozenRemaining = frozen.canonicalRemainingAmount.toBigDecimalOrNull()
        current.orderRevision >= frozen.orderRevision &&
            currentRemaining != null &&
            frozenRemaining != null &&
            currentRemaining.compareTo(frozenRemaining) == 0
    } else {
        // The BigDecimal constructor throws on a bad string, which runCatching turns into false. A
        // remaining amount that fell, for example from 10.00 to 4.00, passes.
        current.orderRevision >= frozen.orderRevision && runCatching {
            BigDecimal(current.canonicalRemainingAmount) <=
                BigDecimal(frozen.canonicalRemainingAmount)
        }.getOrDefault(false)
    }

    fun amountsMatch(
        actual: BigDecimal,
        expected: String,
        scale: Int = CoreMoneyFormatter.decimalPlaces(),
        calculation: ShopCurrencyCalculation = CoreMoneyFormatter.currencyCalculation(),
    ): Boolean {
        // An unparsable expected string returns false before any conversion. Both sides go through
        // the same conversion, so they match whenever they reach the same minor-unit count.
        val expectedDecimal = expected.toBigDecimalOrNull() ?: return false
        return runCatching {
            CoreMoneyFormatter.toMinorUnit(actual, scale, calculation) ==
                CoreMoneyFormatter.toMinorUnit(expectedDecimal, scale, calculation)
        }.getOrDefault(false)
    }

    fun isFullyPaid(
        paid: BigDecimal,
        payable: BigDecimal,
        scale: Int = CoreMoneyFormatter.decimalPlaces(),
        calculation: ShopCurrencyCalculation = CoreMoneyFormatter.currencyCalculation(),
    ): Boolean = runCatching {
        val paidMinorUnit = CoreMoneyFormatter.toMinorUnit(paid, scale, calculation)
        val payableMinorUnit = CoreMoneyFormatter.toMinorUnit(payable, scale, calculation)
        // A payable of zero or less in minor units counts as fully paid whatever was paid.
        // Otherwise 500 paid against 500 payable passes, while 499 does not.
        payableMinorUnit <= 0L || paidMinorUnit >= payableMinorUnit
    }.getOrDefault(false)

    fun isFullyPaid(
        paid: BigDecimal,
        payable: BigDecimal,
        request: OrderPaymentSessionRequest,
    ): Boolean = isFullyPaid(paid, payable, request.currencyScale, request.currencyCalculation)

    /**
     * A negative revision on either side rejects the commit, and equal revisions are allowed.
     */
    fun orderRevisionAllowsCommit(frozenRevision: Int, currentRevision: Int): Boolean =
        frozenRevision >= 0 && currentRevision >= 0 && currentRevision >= frozenRevision
}
