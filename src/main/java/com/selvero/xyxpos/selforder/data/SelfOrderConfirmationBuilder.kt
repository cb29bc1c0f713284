/*
 * Turns a settlement summary and the cart lines into the confirmation screen state, formatting
 * every amount as currency text. It decides which fee rows to show and builds the rows for the
 * additional-fee and tax details. The shop scope token is checked before anything is built.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderConfirmFeeUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderConfirmUiState

internal fun buildSelfOrderConfirmUiState(
    confirmationToken: ShopDataScopeToken,
    cartItems: List<SelfOrderCartItemUiState>,
    summary: OrderSettlementSummary
): SelfOrderConfirmUiState {
    // Called first so the scope check happens before any of the state below is built.
    ShopDataScope.requireUnchanged(confirmationToken)
    return SelfOrderConfirmUiState(
        items = cartItems,
        totalCount = summary.orderedItemCount,
        subtotalAmountText = summary.discountedAmount.toCurrencyText(),
        discountAmountText = summary.discountAmount.toCurrencyText(),
        serviceFeeAmountText = summary.serviceFeeAmount.toCurrencyText(),
        additionalFeeAmountText = summary.additionalFeeAmount.toCurrencyText(),
        taxAmountText = summary.taxAmount.toCurrencyText(),
        eraseAmountText = summary.eraseAmount.toCurrencyText(),
        showDiscountAmount = summary.discountAmount > java.math.BigDecimal.ZERO,
        showServiceFeeAmount = summary.serviceFeeAmount > java.math.BigDecimal.ZERO,
        showAdditionalFeeAmount = summary.additionalFeeAmount > java.math.BigDecimal.ZERO,
        showTaxAmount = summary.taxAmount > java.math.BigDecimal.ZERO,
        showEraseAmount = summary.eraseAmount.signum() != 0,
        totalAmountText = summary.totalDueAmount.toCurrencyText(),
        additionalFeeDetails = summary.additionalFeeDetails.map { (id, pair) ->
            SelfOrderConfirmFeeUiState(
                id = "additional_$id",
                name = CoreText.raw(pair.first),
                amountText = pair.second.toCurrencyText()
            )
        },
        taxFeeDetails = summary.taxFeeDetails.map { (id, pair) ->
            SelfOrderConfirmFeeUiState(
                id = "tax_$id",
                name = CoreText.raw(pair.first),
                amountText = pair.second.toCurrencyText()
            )
        }
    )
}
