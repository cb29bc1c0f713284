/*
 * Renders the store order screen: a filter bar of time type, date range and status chips above a
 * split layout whose list pane reports order clicks and whose detail pane shows one of four
 * things: an error with retry, a loading block, the detail and info panels, or the list's empty
 * text. An action bar for the resolved order sits below the detail pane. All data arrives as
 * parameters and every user action leaves through callbacks. The only local state is whether the
 * detail pane is expanded, whether the time menu is open, the chip row's scroll and the list
 * scroll position; an order click expands the detail pane and back collapses it. A separate shell
 * composable draws empty blocks with the bar height, gaps and list width the real layout uses, and
 * the file-level OptIn covers the experimental Foundation APIs used here.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveFlowRow
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveSplitLayout
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenu
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenuItem
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListPresentationUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatusFilterUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderTimeType

/**
 * Draws only geometry: a 90 sdp white bar with rounded bottom corners, then a row of two grey
 * panels, the first 690 sdp wide and the second taking the rest, 12 sdp apart and 12 sdp below the
 * bar. These figures repeat the landscape filter bar height and the list pane's minimum width,
 * spacing and top padding used by StoreOrderListContent, so they must change together.
 */
@Composable
fun StoreOrderListFirstFrameShell(
    modifier: Modifier = Modifier,
) {
    // clearAndSetSemantics with an empty block removes this whole tree from accessibility
    // services, so the empty blocks are not announced.
    Column(
        modifier = modifier
            .fillMaxSize()
            .clearAndSetSemantics { },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(sdp(90))
                .background(
                    color = Color.White,
                    shape = RoundedCornerShape(
                        bottomStart = sdp(10),
                        bottomEnd = sdp(10),
                    ),
                ),
        )
        // weight(1f) gives the panel row all of the height left below the bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = sdp(12)),
            horizontalArrangement = Arrangement.spacedBy(sdp(12)),
            verticalAlignment = Alignment.Top,
        ) {
            StoreOrderShellPanel(
                modifier = Modifier
                    .width(sdp(690))
                    .fillMaxHeight(),
            )
            StoreOrderShellPanel(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
        }
    }
}

/**
 * Empty rounded Surface with no content; besides the shell, the detail pane draws it while loading
 * and when orders exist but no detail is available.
 */
@Composable
private fun StoreOrderShellPanel(
    modifier: Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(sdp(10)),
        color = Color(0xFFF4F4F5),
    ) {}
}

/**
 * Apart from the expansion flag, the caller owns selection, detail, loading and error values and
 * receives every action through the callbacks. detailExpandedByDefault only seeds the saved flag
 * on first composition; later changes to the argument do not reset it.
 */
@Composable
fun StoreOrderListContent( 
    businessDateText: String,
    appliedDateRangeText: String,
    presentationState: StoreOrderListPresentationUiState,
    selectedOrderId: Long?,
    detailState: StoreOrderDetailUiState?,
    isLoading: Boolean,
    canOperateOrder: Boolean,
    listErrorMessage: String?,
    detailErrorMessage: String?,
    onDetailRetryClick: () -> Unit,
    onDateClick: () -> Unit,
    selectedTimeType: StoreOrderTimeType,
    onTimeTypeChange: (StoreOrderTimeType) -> Unit,
    onStatusClick: (StoreOrderStatus) -> Unit,
    onFilterClick: () -> Unit,
    onOrderClick: (StoreOrderListItemUiState) -> Unit,
    onCheckoutClick: (StoreOrderListItemUiState) -> Unit,
    onRefundClick: (StoreOrderListItemUiState) -> Unit,
    onPrintClick: (StoreOrderListItemUiState) -> Unit,
    modifier: Modifier = Modifier,
    detailExpandedByDefault: Boolean = false,
) {
    val portraitWindow = isPortraitWindow()
    val filterTabs = presentationState.filterTabs
    val orders = presentationState.orders
    // rememberSaveable keeps the flag across activity recreation such as rotation, so an open
    // detail pane stays open.
    val detailExpanded = rememberSaveable { mutableStateOf(detailExpandedByDefault) }
    // In portrait the detail pane covers the list, so back closes it first.
    BackHandler(enabled = portraitWindow && detailExpanded.value) {
        // Only collapses the pane; the selected order is left unchanged.
        detailExpanded.value = false
    }
    // Resolves the order the action bar works on: the id is looked up in orderById, and when the
    // id is null or missing the first listed order is used. Example: selectedOrderId 42 absent and
    // orders [7, 9] gives order 7; an empty list gives null and hides the action bar. The list
    // still highlights only the row whose id equals selectedOrderId, so the fallback row is not
    // highlighted.
    val selectedOrder = selectedOrderId
        ?.let(presentationState.orderById::get)
        ?: orders.firstOrNull()
    // The title tests isNullOrBlank but the subtitle below uses ?:, which tests only null, so a
    // blank non-null error shows the no-orders title with that blank text as subtitle. Both
    // strings are shared by the list pane and the detail pane's empty branch.
    val listTitle = if (!listErrorMessage.isNullOrBlank()) {
        stringResource(CoreR.string.core_common_failed_to_load_data)
    } else {
        stringResource(R.string.pos_no_orders)
    }
    val listSubtitle = listErrorMessage
        ?: stringResource(R.string.pos_no_orders_under_current_filter)

    CorePortraitContentScope(
        720f,
        modifier = modifier.fillMaxSize(),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            // In a portrait window with the detail expanded the filter bar is left out, so the
            // split layout gets the full height.
            if (!(portraitWindow && detailExpanded.value)) {
                StoreOrderFilterBar(
                    businessDateText = businessDateText,
                    appliedDateRangeText = appliedDateRangeText,
                    filterTabs = filterTabs,
                    onDateClick = onDateClick,
                    selectedTimeType = selectedTimeType,
                    onTimeTypeChange = onTimeTypeChange,
                    onStatusClick = onStatusClick,
                    onFilterClick = onFilterClick,
                )
            }
            // The order list goes in the primary pane and the detail in the secondary one.
            // compactVisibleSlot follows detailExpanded and onCompactBack clears it, so one flag
            // drives this layout, the BackHandler and the hidden filter bar. An order click first
            // forwards the order to the caller and then sets the flag to true.
            CoreAdaptiveSplitLayout(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = sdp(12)),
                primaryPaneMinWidth = 690f,
                primaryPaneWeight = 0.3f,
                paneSpacing = 12f,
                compactVisibleSlot = detailExpanded.value,
                onCompactBack = { detailExpanded.value = false },
                primaryPane = { paneModifier ->
                    StoreOrderListColumn(
                        orders = orders,
                        selectedOrderId = selectedOrderId,
                        listTitle = listTitle,
                        listSubtitle = listSubtitle,
                        onOrderClick = { order ->
                            onOrderClick(order)
                            detailExpanded.value = true
                        },
                        modifier = paneModifier,
                    )
                },
                secondaryPane = { paneModifier ->
                    Column(modifier = paneModifier) {
                        // Branch order matters: a detail error wins over loading, loading wins
                        // over stale detailState, and the list's empty or error texts are reused
                        // when there is no detail and the list is empty or failed.
                        if (!detailErrorMessage.isNullOrBlank()) {
                            // Only this branch passes onActionClick, so the retry button appears
                            // only for a detail load error.
                            StoreOrderEmptyPanel(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                                title = stringResource(CoreR.string.core_common_failed_to_load_data),
                                subtitle = detailErrorMessage,
                                onActionClick = onDetailRetryClick,
                            )
                        } else if (isLoading) {
                            // While loading, the pane shows the empty shell instead of a
                            // detailState that may belong to the previous order.
                            StoreOrderShellPanel(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                            )
                        } else if (detailState != null) {
                            // The inner split shows the detail panel and the info panel from the
                            // same detailState, each with a minimum width of 610; paneSpacing 0
                            // leaves no gap between them.
                            CoreAdaptiveSplitLayout(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                                primaryPaneMinWidth = 610f,
                                primaryPaneMaxWidth = null,
                                secondaryPaneWeight = 0.5f,
                                secondaryPaneMinWidth = 610f,
                                primaryPaneWeight = 0.6f,
                                paneSpacing = 0f,
                                primaryPane = { detailModifier ->
                                    StoreOrderDetailPanel(
                                        order = detailState,
                                        modifier = detailModifier,
                                    )
                                },
                                secondaryPane = { infoModifier ->
                                    StoreOrderInfoPanel(
                                        order = detailState,
                                        modifier = infoModifier,
                                    )
                                },
                            )
                        } else if (orders.isEmpty() || !listErrorMessage.isNullOrBlank()) {
                            // Reached only with no detail error, no loading and no detail; because
                            // of the OR, a list error shows here even while orders from an earlier
                            // load are still listed.
                            StoreOrderEmptyPanel(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                                title = listTitle,
                                subtitle = listSubtitle,
                            )
                        } else {
                            // Orders exist, nothing is loading and no detail is available, for
                            // example when selectedOrderId is null and the action bar works on the
                            // fallback first order.
                            StoreOrderShellPanel(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                            )
                        }
                        // The action bar needs a resolved order, no loading, operate permission
                        // and no detail error. It does not require detailState, so it can show for
                        // the fallback first order while the detail pane shows the shell panel.
                        if (
                            selectedOrder != null &&
                            !isLoading &&
                            canOperateOrder &&
                            detailErrorMessage.isNullOrBlank()
                        ) {
                            val selectedOrderStatus = selectedOrder.status
                            // Worked cases: INIT and PAY give actionEnabled and canCheckout both
                            // true with the void label; SETTLE gives actionEnabled true,
                            // canCheckout false and the refund label; any other status gives both
                            // false with the void label.
                            val actionEnabled = when (selectedOrderStatus) {
                                StoreOrderStatus.INIT,
                                StoreOrderStatus.PAY,
                                StoreOrderStatus.SETTLE,
                                -> true

                                else -> false
                            }
                            val canCheckout = when (selectedOrderStatus) {
                                StoreOrderStatus.INIT,
                                StoreOrderStatus.PAY,
                                -> true

                                else -> false
                            }
                            val primaryActionLabelRes = when (selectedOrderStatus) {
                                StoreOrderStatus.SETTLE -> R.string.pos_refund_3
                                else -> R.string.pos_void
                            }
                            // onRetry and onCheckout both call onCheckoutClick, and onExtra calls
                            // onRefundClick whether the void or the refund label was chosen. Each
                            // lambda captures the selectedOrder of this composition.
                            StoreOrderActionBar(
                                showCheckout = canCheckout,
                                showRetry = false,
                                showReprintExtra = actionEnabled,
                                labelRes = primaryActionLabelRes,
                                onRetry = { onCheckoutClick(selectedOrder) },
                                onCheckout = { onCheckoutClick(selectedOrder) },
                                onExtra = { onRefundClick(selectedOrder) },
                                onReprint = { onPrintClick(selectedOrder) },
                            )
                        }
                    }
                },
            )
        }
    }
}

/**
 * The fixed 90 sdp height applies only outside portrait, matching the first-frame shell; in
 * portrait the bar has no fixed height, so its size follows its content. The flow row's spacing is
 * given as 8.dp, unlike the sdp sizes used everywhere else in this file.
 */
@Composable
private fun StoreOrderFilterBar(
    businessDateText: String,
    appliedDateRangeText: String,
    filterTabs: List<StoreOrderStatusFilterUiState>,
    onDateClick: () -> Unit,
    selectedTimeType: StoreOrderTimeType,
    onTimeTypeChange: (StoreOrderTimeType) -> Unit,
    onStatusClick: (StoreOrderStatus) -> Unit,
    onFilterClick: () -> Unit,
) {
    // A blank applied range falls back to the business date text before it is formatted for the
    // selected time type.
    val dateRangeText = formatStoreOrderDateRangeForTimeType(appliedDateRangeText.ifBlank { businessDateText }, selectedTimeType)
    // Plain remember rather than rememberSaveable, so an open menu closes when the activity is
    // recreated.
    val timeMenuExpanded = remember { mutableStateOf(false) }
    val filterBarModifier = if (isPortraitWindow()) {
        Modifier.fillMaxWidth()
    } else {
        Modifier
            .fillMaxWidth()
            .height(sdp(90))
    }
    CoreAdaptiveFlowRow(
        modifier = filterBarModifier
            .background(
                color = Color.White,
                shape = RoundedCornerShape(
                    bottomStart = sdp(10),
                    bottomEnd = sdp(10),
                ),
            )
            .padding(horizontal = sdp(24), vertical = sdp(6)),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The dropdown is declared in the same Box as the selector row that opens it.
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .clickable { timeMenuExpanded.value = true }
                    .padding(vertical = sdp(12)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(selectedTimeType.labelResId),
                    color = Color(0xFF19191C),
                    fontSize = ssp(24),
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.width(sdp(4)))
                Icon(
                    imageVector = Icons.Outlined.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier
                        .width(sdp(20))
                        .height(sdp(20)),
                    tint = Color(0xFF6A7282),
                )
            }
            // Items follow the declaration order of StoreOrderTimeType.entries, and the entry
            // equal to selectedTimeType is marked selected. A click closes the menu first and then
            // reports the type, so choosing the current type still calls onTimeTypeChange.
            CoreDropdownMenu(
                expanded = timeMenuExpanded.value,
                onDismissRequest = { timeMenuExpanded.value = false },
            ) {
                StoreOrderTimeType.entries.forEach { timeType ->
                    CoreDropdownMenuItem(
                        text = {
                            Text(
                                text = stringResource(timeType.labelResId),
                                fontSize = ssp(24),
                                lineHeight = ssp(32),
                            )
                        },
                        selected = timeType == selectedTimeType,
                        onClick = {
                            timeMenuExpanded.value = false
                            onTimeTypeChange(timeType)
                        },
                    )
                }
            }
        }
        Spacer(Modifier.width(sdp(18)))
        // The whole date row is one click target that only calls onDateClick; the bar keeps no
        // date state of its own.
        Row(
            modifier = Modifier
                .clickable(onClick = onDateClick)
                .padding(vertical = sdp(12)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = dateRangeText,
                color = Color(0xFF0A0A0A),
                fontSize = ssp(24),
            )
            Spacer(Modifier.width(sdp(8)))
            Icon(
                imageVector = Icons.Outlined.DateRange,
                contentDescription = null,
                modifier = Modifier
                    .width(sdp(22))
                    .height(sdp(22)),
                tint = Color(0xFF6A7282),
            )
        }
        Spacer(Modifier.width(sdp(32)))
        // weight(1f) gives the chips the width left between the date row and the filter button,
        // and horizontalScroll lets them extend past it. Each chip reports only its status through
        // onStatusClick.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(sdp(8)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            filterTabs.forEach { tab ->
                StoreOrderStatusChip(
                    filter = tab,
                    onClick = { onStatusClick(tab.status) },
                )
            }
        }
        Spacer(Modifier.width(sdp(12)))
        StoreOrderFilterButton(onClick = onFilterClick)
    }
}

@Composable
private fun StoreOrderStatusChip(
    filter: StoreOrderStatusFilterUiState,
    onClick: () -> Unit,
) {
    val selected = filter.selected
    // Keyed on filter.status, so when a chip position is reused for a different status it gets a
    // new requester.
    val bringIntoViewRequester = remember(filter.status) { BringIntoViewRequester() }
    // Keep the selected chip visible inside the horizontally scrolling row.
    CoreLaunchedEffect(selected) {
        if (selected) {
            // bringIntoView asks the enclosing horizontalScroll to scroll the chip's bounds into
            // view; if the chip is already fully visible, nothing moves.
            bringIntoViewRequester.bringIntoView()
        }
    }
    Surface(
        modifier = Modifier
            .bringIntoViewRequester(bringIntoViewRequester)
            .height(sdp(60))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(sdp(40)),
        color = if (selected) Color(0xFFFFF5EE) else Color.White,
        border = BorderStroke(
            width = sdp(1),
            color = if (selected) Color(0xFFFF5C00) else Color(0xFFE4E4E4),
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = sdp(20)),
            contentAlignment = Alignment.Center,
        ) {
            // The label combines the localized status name and the count through a format string
            // resource.
            Text(
                text = stringResource(
                    CoreR.string.core_common_text_0174_format,
                    stringResource(filter.status.labelResId),
                    filter.count,
                ),
                color = if (selected) Color(0xFFFF5C00) else Color(0xFF19191C),
                fontSize = ssp(24),
                textAlign = TextAlign.Center,
                lineHeight = ssp(30),
            )
        }
    }
}

@Composable
private fun StoreOrderListColumn(
    orders: List<StoreOrderListItemUiState>,
    selectedOrderId: Long?,
    listTitle: String,
    listSubtitle: String,
    onOrderClick: (StoreOrderListItemUiState) -> Unit,
    modifier: Modifier = Modifier,
) {
    val orderRows = orders
    val firstOrder = orderRows.firstOrNull()
    val listState = rememberLazyListState()
    // Scroll to the selected order only when it is not already on screen.
    CoreLaunchedEffect(selectedOrderId, firstOrder?.id) {
        // indexOfFirst gives -1 when selectedOrderId is null or not in the list, and the early
        // return then skips scrolling. Because firstOrder?.id is also a key, a reloaded list with
        // a new first row repeats the check even when the selected id is unchanged.
        val selectedIndex = orderRows.indexOfFirst { it.id == selectedOrderId }
        if (selectedIndex < 0) return@CoreLaunchedEffect
        // Visible items carry the keys set below, which are order ids, so comparing a key with
        // selectedOrderId tells whether the selected row is on screen.
        val visible = listState.layoutInfo.visibleItemsInfo.any { it.key == selectedOrderId }
        if (!visible) {
            // scrollToItem jumps without animation and puts the row at the top of the viewport as
            // far as the list can scroll; for example, a selection at index 15 outside the
            // viewport becomes the first visible row.
            listState.scrollToItem(selectedIndex)
        }
    }
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(sdp(10)),
        color = Color(0xFFF4F4F5),
    ) {
        // An empty list shows the shared list title and subtitle in place of the lazy column.
        if (orderRows.isEmpty()) {
            CoreEmptyView(
                modifier = Modifier.fillMaxSize(),
                title = listTitle,
                subtitle = listSubtitle,
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(sdp(20)),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(sdp(12)),
            ) {
                // Keys are order ids, which LazyColumn requires to be unique; they let item state
                // and scroll position follow an order when rows shift. The single contentType lets
                // each card reuse the layout of any other card.
                items(
                    items = orderRows,
                    key = { order -> order.id },
                    contentType = { "store_order" },
                ) { order ->
                    StoreOrderListItemCard(
                        item = order,
                        selected = order.id == selectedOrderId,
                        onClick = { onOrderClick(order) },
                    )
                }
            }
        }
    }
}

/**
 * White card holding the empty view and, only when onActionClick is given, an action button below
 * it.
 */
@Composable
private fun StoreOrderEmptyPanel(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String,
    onActionClick: (() -> Unit)? = null,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(sdp(10)),
        color = Color.White,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // weight(1f) lets the empty view take all of the height the optional button leaves.
            CoreEmptyView(
                modifier = Modifier.weight(1f),
                title = title,
                subtitle = subtitle,
            )
            if (onActionClick != null) {
                // The height of 72 sdp includes the 12 sdp bottom padding. Because the padding
                // comes before the Surface's own background, the button is drawn 60 sdp tall with
                // a 12 sdp gap below.
                Surface(
                    onClick = onActionClick,
                    modifier = Modifier
                        .width(sdp(180))
                        .height(sdp(72))
                        .padding(bottom = sdp(12)),
                    shape = RoundedCornerShape(sdp(10)),
                    color = Color(0xFFFF6B2C),
                ) {}
            }
        }
    }
}
