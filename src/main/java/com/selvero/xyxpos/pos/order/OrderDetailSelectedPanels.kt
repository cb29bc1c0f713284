/*
 * Lays out the order detail page and builds its two left-panel variants, one for settled or
 * checked-out orders and one for orders still open. OrderPageLayout places the dish panel, the
 * caller's content, a fixed spacer and the action rail in one padded row. Both panels put their
 * body inside OrderSelectedPanelFrame, which draws the white card, the split tab bar and the
 * member, staff and guest header above it. Each body then ends with OrderSelectedPanelTotals and
 * OrderBottomActionRow, and each panel maps only the bottom action types it handles to its own
 * callbacks.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderDishBatchUiState
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.order.OrderSplitTabUiState
import com.selvero.xyxpos.pos.bean.order.toOrderDishBatchUiStateList
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

/**
 * Order detail page frame: the dish panel on the left, the settlement area in the middle taking
 * the remaining width, and the action rail on the right.
 */
@Composable
fun OrderPageLayout(
    dishPanel: @Composable () -> Unit,
    actionPanel: @Composable () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // The content lambda runs in RowScope, so it can size itself with weight. The row puts no
    // spacer between dishPanel and content; any gap there has to come from the callers' own
    // modifiers.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.sdp()),
        verticalAlignment = Alignment.Top,
    ) {
        dishPanel()
        content()
        Spacer(modifier = Modifier.width(24.sdp()))
        actionPanel()
    }
}

/**
 * Left panel of a settled or checked-out order: the split tabs, the member and guest header, the
 * settled lines (or the ordered batches when no settled lines were built), the totals, the ticket
 * options and the bottom actions.
 */
@Composable
fun SettledOrderSelectedPanel(
    splitOrderTabs: List<OrderSplitTabUiState>,
    onSplitOrderSelected: ((Long) -> Unit)?,
    deskInfoState: StartOrderOpenDeskInfoUiState,
    orderRemarkText: String,
    selectedItems: List<StartOrderSelectedItemUiState>,
    dishes: List<OrderDishUiState>,
    dishBatches: List<OrderDishBatchUiState>,
    selectedLineId: Long?,
    selectedDishId: String?,
    totalCount: Int,
    orderedItemAmount: String,
    originalTotalAmountText: String?,
    guestTicketEnabled: Boolean,
    kitchenTicketEnabled: Boolean,
    printingEnabled: Boolean,
    hasDesk: Boolean,
    bottomActionState: OrderBottomActionUiState,
    onMemberClick: () -> Unit,
    onGuestTicketChanged: (Boolean) -> Unit,
    onKitchenTicketChanged: (Boolean) -> Unit,
    onItemClick: (OrderDishUiState) -> Unit,
    onSelectedItemClick: (StartOrderSelectedItemUiState) -> Unit,
    onManageClick: () -> Unit,
    onPrinterSettingsClick: () -> Unit,
    onSquareUpClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The body lambda runs in the frame's ColumnScope. Giving the list weight(1f) lets it take the
    // free height, which keeps the totals and the action row at the bottom of the card.
    OrderSelectedPanelFrame(
        splitOrderTabs = splitOrderTabs,
        onSplitOrderSelected = onSplitOrderSelected,
        deskInfoState = deskInfoState,
        onMemberClick = onMemberClick,
        modifier = modifier,
    ) {
        // Lines of StartOrderSelectedItemUiState come first. The batch list is shown only when
        // there are none, so the two lists never appear together.
        if (selectedItems.isNotEmpty()) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            ) {
                // Items are keyed by lineId, and Compose's lazy lists throw on a duplicate key, so
                // every lineId in selectedItems must be unique. A card is highlighted only when
                // selectedLineId is non-null and equal to the card's lineId.
                items(items = selectedItems, key = { it.lineId }) { item ->
                    StartOrderSelectedItemCard(
                        item = item,
                        selected = selectedLineId != null && item.lineId == selectedLineId,
                        onClick = { onSelectedItemClick(item) },
                    )
                }
            }
        } else {
            // The ifEmpty lambda runs only when dishBatches is empty. The flat dishes list is
            // grouped into batches only as a fallback.
            OrderDishBatchList(
                batches = dishBatches.ifEmpty { dishes.toOrderDishBatchUiStateList() },
                onDishClick = onItemClick,
                selectedDishId = selectedDishId,
                remark = orderRemarkText,
                modifier = Modifier.weight(1f),
            )
        }
        OrderSelectedPanelTotals(
            totalCount = totalCount,
            amountText = orderedItemAmount,
            originalAmountText = originalTotalAmountText,
        )
        // Ticket options apply only while printing is enabled; guest tickets exist only for
        // desk orders.
        if (printingEnabled) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.sdp(), vertical = 8.sdp()),
                horizontalArrangement = Arrangement.spacedBy(24.sdp()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (hasDesk) {
                    OrderPrintTicketCheckbox(
                        checked = guestTicketEnabled,
                        label = "",
                        labelRes = R.string.dining_print_ticket,
                        onCheckedChange = onGuestTicketChanged,
                    )
                }
                OrderPrintTicketCheckbox(
                    checked = kitchenTicketEnabled,
                    label = "",
                    labelRes = CoreR.string.core_common_kitchen_ticket,
                    onCheckedChange = onKitchenTicketChanged,
                )
            }
        }
        OrderBottomActionRow(state = bottomActionState) { action ->
            when (action) {
                OrderBottomActionType.ENTER_ADD_DISH -> onManageClick()
                // PRINT_PRE_CHECK does not print from here. It opens the printer settings through
                // onPrinterSettingsClick.
                OrderBottomActionType.PRINT_PRE_CHECK -> onPrinterSettingsClick()
                OrderBottomActionType.ENTER_SETTLEMENT -> onSquareUpClick()
                // The submit actions belong to the ordering pages and do not appear here.
                else -> Unit
            }
        }
    }
}

/**
 * Left panel of an order that is not settled: the split tabs, the member and guest header, the
 * ordered batches with the selected dish highlighted, and the bottom actions.
 */
@Composable
fun OrderDetailSelectedPanel(
    splitOrderTabs: List<OrderSplitTabUiState>,
    onSplitOrderSelected: ((Long) -> Unit)?,
    pageState: OrderPageUiState,
    deskInfoState: StartOrderOpenDeskInfoUiState,
    settledItems: List<OrderDishUiState>,
    selectedDishId: String?,
    onRestoreDish: (OrderDishUiState) -> Unit,
    bottomActionState: OrderBottomActionUiState,
    onMemberClick: () -> Unit,
    onManageClick: () -> Unit,
    onSquareUpClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clicking a dish calls onRestoreDish. The batches fall back to grouping settledItems only
    // when pageState.dishBatches is empty.
    OrderSelectedPanelFrame(
        splitOrderTabs = splitOrderTabs,
        onSplitOrderSelected = onSplitOrderSelected,
        deskInfoState = deskInfoState,
        onMemberClick = onMemberClick,
        modifier = modifier,
    ) {
        OrderDishBatchList(
            batches = pageState.dishBatches.ifEmpty { settledItems.toOrderDishBatchUiStateList() },
            onDishClick = onRestoreDish,
            selectedDishId = selectedDishId,
            remark = pageState.orderRemarkText,
            modifier = Modifier.weight(1f),
        )
        OrderSelectedPanelTotals(
            totalCount = pageState.orderedItemCount,
            amountText = pageState.totalAmountText,
            originalAmountText = pageState.originalTotalAmountText,
        )
        // Unlike the settled panel, this panel ignores PRINT_PRE_CHECK, so the action does nothing
        // here even if the state shows it.
        OrderBottomActionRow(state = bottomActionState) { action ->
            when (action) {
                OrderBottomActionType.ENTER_ADD_DISH -> onManageClick()
                OrderBottomActionType.ENTER_SETTLEMENT -> onSquareUpClick()
                else -> Unit
            }
        }
    }
}

/**
 * Builds the card shared by both selected panels: a white surface with 16 sdp rounded corners and
 * a 2 sdp shadow, holding a full-height column of the split tab bar, the member header and then
 * the caller's content. A null onSplitOrderSelected turns tab taps into no-ops instead of hiding
 * the tab bar.
 */
@Composable
private fun OrderSelectedPanelFrame(
    splitOrderTabs: List<OrderSplitTabUiState>,
    onSplitOrderSelected: ((Long) -> Unit)?,
    deskInfoState: StartOrderOpenDeskInfoUiState,
    onMemberClick: () -> Unit,
    modifier: Modifier,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.sdp()),
        color = Color.White,
        shadowElevation = 2.sdp(),
    ) {
        Column(modifier = Modifier.fillMaxHeight()) {
            // The nullable callback is wrapped so the tab bar always gets a non-null lambda.
            OrderSplitTabBar(
                tabs = splitOrderTabs,
                onSelectTab = { orderId -> onSplitOrderSelected?.invoke(orderId) },
                modifier = Modifier.padding(horizontal = 24.sdp(), vertical = 12.sdp()),
            )
            OrderSelectedPanelHeader(
                deskInfoState = deskInfoState,
                onMemberClick = onMemberClick,
            )
            content()
        }
    }
}

/**
 * Builds a single header row: the member label takes all free width through weight(1f), which
 * pushes the staff text and the guest count to the right edge. The whole label is clickable, the
 * placeholder included.
 */
@Composable
private fun OrderSelectedPanelHeader(
    deskInfoState: StartOrderOpenDeskInfoUiState,
    onMemberClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.sdp(), vertical = 12.sdp()),
        horizontalArrangement = Arrangement.spacedBy(16.sdp()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The member entry opens member binding; without a member only the label is shown.
        Text(
            text = deskInfoState.memberText.ifBlank { stringResource(R.string.pos_member) },
            color = if (deskInfoState.memberText.isBlank()) Color(0xFF9CA3AF) else Color(0xFF19191C),
            fontSize = 22.ssp(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onMemberClick),
        )
        // The staff name and the guest count each appear only when their text is not blank.
        if (deskInfoState.serviceStaffText.isNotBlank()) {
            Text(
                text = deskInfoState.serviceStaffText,
                color = Color(0xFF6A7282),
                fontSize = 20.ssp(),
                maxLines = 1,
            )
        }
        if (deskInfoState.guestCountText.isNotBlank()) {
            // The guest count is only shown here. The button is disabled and its onClick does
            // nothing.
            OrderTopBarGuestButton(
                guestCountText = deskInfoState.guestCountText,
                onClick = {},
                enabled = false,
            )
        }
    }
}

/**
 * Builds a row 64 sdp high. The count text takes the free width through weight(1f), so the amounts
 * sit at the right end.
 */
@Composable
private fun OrderSelectedPanelTotals(
    totalCount: Int,
    amountText: String,
    originalAmountText: String?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.sdp())
            .padding(horizontal = 24.sdp()),
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.pos_copies_in_total_format, totalCount),
            color = Color(0xFF6A7282),
            fontSize = 20.ssp(),
            modifier = Modifier.weight(1f),
        )
        // The struck-through original amount appears only when it is non-null, not blank and
        // different from amountText. For example, "50.00" with "45.00" shows both, while "45.00"
        // with "45.00" shows only the current amount.
        originalAmountText?.takeIf { it.isNotBlank() && it != amountText }?.let { original ->
            Text(
                text = original,
                color = Color(0xFF9CA3AF),
                fontSize = 18.ssp(),
                textDecoration = TextDecoration.LineThrough,
            )
        }
        Text(
            text = amountText,
            color = Color(0xFF19191C),
            fontSize = 26.ssp(),
            fontWeight = FontWeight.Medium,
        )
    }
}
