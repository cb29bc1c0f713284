/*
 * Builds the customer display content for the order page, taking both the lines and the total from
 * either the current selection or the already ordered dishes. It returns null when the chosen
 * source yields no lines.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.State
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayPayload
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import java.math.BigDecimal

internal fun buildDisplayPayload(
    hasSelectedItems: Boolean,
    dishes: List<OrderDishUiState>,
    context: Context,
    orderedItemAmount: BigDecimal,
    deskId: Long?,
    displayOpenDeskInfo: StartOrderOpenDeskInfoUiState,
    orderPageState: OrderPageUiState,
    displayTitle: String?,
    tableName: String?,
    selectedItems: State<List<StartOrderSelectedItemUiState>>,
    totalAmount: State<BigDecimal>
): CustomerDisplayPayload? {
    // One flag picks the source for both lines and amount, so the total always matches the items
    // shown.
    val lines = if (hasSelectedItems) {
        selectedItems.value.toSelectedCustomerDisplayLines()
    } else {
        dishes.toDishCustomerDisplayLines(context)
    }
    // An empty source, even with items selected, yields null instead of a payload with no lines.
    if (lines.isEmpty()) return null
    val amountText = if (hasSelectedItems) {
        formatCurrency(totalAmount.value)
    } else {
        formatCurrency(orderedItemAmount)
    }
    // A null title or table name becomes empty, and the guest count appears only when a desk id is
    // present.
    return CustomerDisplayPayload(
        title = displayTitle.orEmpty(),
        tableName = tableName.orEmpty(),
        lines = lines,
        totalText = amountText,
        guestCountText = if (deskId != null) displayOpenDeskInfo.guestCountText else "",
        remark = orderPageState.orderRemarkText
    )
}
