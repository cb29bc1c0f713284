package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderConfirmFeeUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderConfirmUiState

/**
 * Builds the confirm screen state from a settlement summary that has already been calculated.
 * Amounts are formatted here only, never recomputed.
 */
internal fun buildSelfOrderConfirmUiState(
    confirmationToken: ShopDataScopeToken,
    cartItems: List<SelfOrderCartItemUiState>,
    summary: OrderSettlementSummary
): SelfOrderConfirmUiState {
    // The scope check runs before any field is read, so state is only built after the token check
    // has passed.
    ShopDataScope.requireUnchanged(confirmationToken)
    return SelfOrderConfirmUiState(
        cartItems = cartItems,
        orderedItemCount = summary.orderedItemCount,
        totalItemPriceText = summary.discountedAmount.toCurrencyText(),
        billDiscountText = summary.discountAmount.toCurrencyText(),
        billServiceFeeText = summary.serviceFeeAmount.toCurrencyText(),
        billAdditionalFeeText = summary.additionalFeeAmount.toCurrencyText(),
        billTaxText = summary.taxAmount.toCurrencyText(),
        billEraseText = summary.eraseAmount.toCurrencyText(),
        billHasDiscount = summary.discountAmount > java.math.BigDecimal.ZERO,
        billHasServiceFee = summary.serviceFeeAmount > java.math.BigDecimal.ZERO,
        billHasAdditionalFee = summary.additionalFeeAmount > java.math.BigDecimal.ZERO,
        billHasTax = summary.taxAmount > java.math.BigDecimal.ZERO,
        billHasErase = summary.eraseAmount.signum() != 0,
        billTotalDueText = summary.totalDueAmount.toCurrencyText(),
        billAdditionalFeeItems = summary.additionalFeeDetails.map { (id, pair) ->
            SelfOrderConfirmFeeUiState(
                id = "additional_$id",
                name = CoreText.raw(pair.first),
                amountText = pair.second.toCurrencyText()
            )
        },
        billTaxItems = summary.taxFeeDetails.map { (id, pair) ->
            SelfOrderConfirmFeeUiState(
                id = "tax_$id",
                name = CoreText.raw(pair.first),
                amountText = pair.second.toCurrencyText()
            )
        }
    )
}
