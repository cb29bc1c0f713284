/*
 * Holds the settlement screen's dialog visibility flags and the pending discount choice as Compose
 * mutable state, so composables reading a field recompose when it is assigned. All fields start
 * hidden, false or null.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvero.xyxpos.pos.bean.order.OrderOperationDialogUiState

internal class OrderSettlementDialogState {
    var wholeDiscountDialogVisible by mutableStateOf(false)
    var freeOrderDialogVisible by mutableStateOf(false)
    var discountAuthorizationVisible by mutableStateOf(false)
    var pendingDiscountOptionId by mutableStateOf<String?>(null)
    var pendingDiscountCancel by mutableStateOf(false)
    var operationDialogState by mutableStateOf<OrderOperationDialogUiState?>(null)
}
