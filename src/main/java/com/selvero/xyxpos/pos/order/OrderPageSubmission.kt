package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState

// Parses a quantity shown as "x<digits>" (e.g. "x3"); anything else counts as 1.
fun String.toDisplayQuantity(): Int {
    val text = trim()
    // Uppercase "X3" also parses, but a bare "3" with no prefix gives 1.
    if (!text.startsWith("x", ignoreCase = true)) return 1
    // Only the digits right after the "x" count, so "x12 pcs" gives 12. "x" alone gives 1, as do
    // "x0" (raised to 1) and digits too long for an Int.
    return text.drop(1).takeWhile { it.isDigit() }.toIntOrNull()?.coerceAtLeast(1) ?: 1
}

fun resolveCurrentRefundDish(
    selectedDish: OrderDishUiState?,
    currentDishes: List<OrderDishUiState>
): OrderDishUiState? {
    // With no selection there is nothing to refund.
    val selectedId = selectedDish?.id ?: return null
    // The selection is matched by id against the current list, so a dish that is now fully
    // refunded, has no refundable quantity or is not financially effective resolves to null.
    return currentDishes.firstOrNull {
        it.id == selectedId &&
            it.refundableQuantity > 0 &&
            !it.fullyRefunded &&
            it.isFinanciallyEffective
    }
}

@Composable
fun AddDishBottomBar(
    itemCount: Int,
    totalAmountText: String,
    printGuestTicket: Boolean,
    printKitchenTicket: Boolean,
    showTicketOptions: Boolean,
    showGuestTicketOption: Boolean,
    bottomActionState: OrderBottomActionUiState,
    onPrintGuestTicketChange: (Boolean) -> Unit,
    onPrintKitchenTicketChange: (Boolean) -> Unit,
    onSubmit: () -> Unit,
    onSubmitAndSettle: () -> Unit,
    onAddDishClick: () -> Unit,
    onSettleClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.sdp, Color(0xFFE4E4E4))
            .padding(horizontal = 24.sdp, vertical = 12.sdp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (showTicketOptions) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.sdp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (showGuestTicketOption) {
                    StartOrderCheckChip(
                        R.string.core_common_guest_check,
                        printGuestTicket,
                        onPrintGuestTicketChange
                    )
                }
                // When ticket options are shown, the kitchen ticket chip always appears. Only the
                // guest check chip is optional.
                StartOrderCheckChip(
                    R.string.core_common_kitchen_ticket,
                    printKitchenTicket,
                    onPrintKitchenTicketChange
                )
            }
            // This gap exists only when the ticket options row is shown.
            Spacer(modifier = Modifier.height(12.sdp))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.core_common_items_2),
                color = Color(0x9919191C),
                fontSize = 22.ssp
            )
            Text(
                text = itemCount.toString(),
                color = Color(0xFF19191C),
                fontSize = 22.ssp,
                fontWeight = FontWeight.SemiBold
            )
            // The weighted spacer pushes the total to the far end of the row.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = stringResource(R.string.core_common_total_2),
                color = Color(0x9919191C),
                fontSize = 22.ssp
            )
            Text(
                text = totalAmountText,
                color = Color(0xFFFF5C00),
                fontSize = 24.ssp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(modifier = Modifier.height(14.sdp))
        // Only the four listed action types reach a callback. Any other type does nothing in this
        // bar.
        OrderBottomActionRow(
            actionState = bottomActionState,
            onActionClick = { action ->
                when (action) {
                    OrderBottomActionType.ENTER_ADD_DISH -> onAddDishClick()
                    OrderBottomActionType.SUBMIT_ADDED_DISH -> onSubmit()
                    OrderBottomActionType.ENTER_SETTLEMENT -> onSettleClick()
                    OrderBottomActionType.SUBMIT_ADDED_DISH_AND_SETTLE -> onSubmitAndSettle()
                    else -> Unit
                }
            }
        )
    }
}
