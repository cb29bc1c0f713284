/*
 * Builds blank UI states for the order page and the start-order page, used when no real order data
 * exists yet. Every money field holds the formatted zero amount, counts are zero and lists are
 * empty. The two builders share no state, and each call returns a new object.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderSettlementConfig
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderCategoryUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductIndexUiState
import java.math.BigDecimal

internal object OrderRuntimeData {

    fun emptyOrderPageUiState(): OrderPageUiState {
        // Zero is formatted once and reused for all four amount texts, so they render identically.
        val zero = CoreMoneyFormatter.format(BigDecimal.ZERO, true)
        return OrderPageUiState(
            memberTitle = "",
            waiterName = "",
            dishes = emptyList(),
            discountOptions = emptyList(),
            paymentMethods = emptyList(),
            payChannels = emptyList(),
            billRows = emptyList(),
            receivedRows = emptyList(),
            totalDueText = zero,
            receivedAmountText = zero,
            remainingAmountText = zero,
            orderedCountText = "0",
            totalAmountText = zero,
            settlementItems = emptyList(),
            settlementConfig = OrderSettlementConfig(),
            settlementDiscount = OrderSettlementDiscount(),
        )
    }

    fun emptyStartOrderPageUiState(tableName: String): StartOrderPageUiState {
        val zero = CoreMoneyFormatter.format(BigDecimal.ZERO, true)
        return StartOrderPageUiState(
            tableName = tableName,
            waiterName = "",
            selectedCount = 0,
            totalAmountText = zero,
            printGuestTicket = true,
            printKitchenTicket = true,
            categories = listOf(StartOrderCategoryUiState(0L, "", true)),
            products = emptyList(),
            productIndex = StartOrderProductIndexUiState.EMPTY,
        )
    }

}
