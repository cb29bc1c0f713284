/*
 * Draws a filter panel that slides over the right side of the screen above a tinted scrim, and
 * shows the order-list filters held in a StoreOrderFilterUiState. It keeps no state of its own.
 * Each chip, field and button reads its value from uiState and reports taps through a callback, so
 * a selection changes only after the caller writes a new uiState and the panel recomposes. The
 * public drawer lays out the sections in a scrolling column above a fixed button row. The private
 * helpers give the keyword input, section headers, chips, date field, divider and bottom buttons
 * their shared shapes and colors.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDiningType
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderFilterUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderSource
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderTimeType

/**
 * Every selection callback defaults to a no-op. If a caller omits one, that section's chips still
 * react to taps, but their highlight never moves, because it follows uiState alone. onDismiss,
 * onDateClick, onResetClick and onConfirmClick have no default and must always be supplied.
 */
@Composable
fun StoreOrderFilterDrawer(
    uiState: StoreOrderFilterUiState,
    defaultDateRange: String = "",
    onDismiss: () -> Unit,
    onDateClick: () -> Unit,
    onKeywordChange: (String) -> Unit = {},
    onTimeTypeChange: (StoreOrderTimeType) -> Unit = {},
    onStatusChange: (StoreOrderStatus) -> Unit = {},
    onSourceChange: (StoreOrderSource) -> Unit = {},
    onOnlyCurrentCashierChange: (Boolean) -> Unit = {},
    onDiningTypeChange: (StoreOrderDiningType?) -> Unit = {},
    onResetClick: () -> Unit,
    onConfirmClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Box draws its children in the order they are declared. The scrim comes first, so it fills
    // the screen behind the panel, and the Surface declared after it is drawn on top.
    Box(modifier = modifier.fillMaxSize()) {
        // Scrim; tapping outside the panel dismisses the drawer.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x3319191C))
                .clickable(onClick = onDismiss)
        )
        // The panel is pinned to the end edge at a fixed width and full height. Only its start
        // corners are rounded, because its end edge meets the side of the screen.
        Surface(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(sdp(602))
                .fillMaxHeight()
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(topStart = sdp(10), bottomStart = sdp(10)),
            color = Color.White,
            shadowElevation = sdp(6)
        ) {
            // The height is split in two. The filter column takes weight(1f), so it gets whatever
            // height is left once the button row is measured. This keeps Reset and Confirm in view
            // however long the filter list grows.
            Column(modifier = Modifier.fillMaxHeight()) {
                // verticalScroll comes before padding in the modifier chain, so the padding is
                // part of the scrolled content and scrolls away with it instead of staying fixed
                // as an inset.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(start = sdp(22), end = sdp(22), top = sdp(22), bottom = sdp(22)),
                    verticalArrangement = Arrangement.spacedBy(sdp(18))
                ) {
                    // Each keystroke goes straight to onKeywordChange. The field shows
                    // uiState.keyword, so typed text appears only once the caller stores it back
                    // in uiState.
                    StoreOrderFilterInput(
                        labelRes = R.string.pos_ui_keyword,
                        value = uiState.keyword,
                        hintRes = R.string.pos_ui_order_table_pickup_member,
                        onValueChange = onKeywordChange
                    )
                    // A null titleRes skips the header row. This section therefore starts directly
                    // with the time-type chips and the date field.
                    StoreOrderFilterSection(titleRes = null) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(sdp(8)),
                            verticalArrangement = Arrangement.spacedBy(sdp(8))
                        ) {
                            // There is one chip per StoreOrderTimeType constant, in declaration
                            // order. Selection is an equality check against
                            // uiState.selectedTimeType, so exactly one chip is highlighted
                            // whenever that value is one of the constants.
                            StoreOrderTimeType.values().forEach { timeType ->
                                StoreOrderFilterChip(
                                    label = stringResource(timeType.labelResId),
                                    selected = timeType == uiState.selectedTimeType,
                                    onClick = { onTimeTypeChange(timeType) }
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(sdp(8)))
                        // When dateRangeText is blank, including whitespace only, defaultDateRange
                        // is used instead. The chosen string and the current time type then go to
                        // formatStoreOrderDateRangeForTimeType, which returns the text shown.
                        // Tapping the field only calls onDateClick and never edits the text here.
                        StoreOrderDateField(
                            text = formatStoreOrderDateRangeForTimeType(
                                uiState.dateRangeText.ifBlank { defaultDateRange },
                                uiState.selectedTimeType
                            ),
                            onClick = onDateClick
                        )
                    }
                    StoreOrderDivider()
                    StoreOrderFilterSection(titleRes = R.string.pos_ui_order_status) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(sdp(8)),
                            verticalArrangement = Arrangement.spacedBy(sdp(8))
                        ) {
                            // Only the statuses in visibleFilterStatuses get a chip, not every
                            // StoreOrderStatus constant. The ALL entry takes its label from the
                            // shared core string resource rather than from its own labelResId.
                            StoreOrderStatus.visibleFilterStatuses.forEach { status ->
                                StoreOrderFilterChip(
                                    label = if (status == StoreOrderStatus.ALL) {
                                        stringResource(CoreR.string.core_common_all_statuses)
                                    } else {
                                        stringResource(status.labelResId)
                                    },
                                    selected = status == uiState.selectedOrderStatus,
                                    onClick = { onStatusChange(status) }
                                )
                            }
                        }
                    }
                    StoreOrderFilterSection(titleRes = R.string.pos_ui_order_source) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(sdp(8)),
                            verticalArrangement = Arrangement.spacedBy(sdp(8))
                        ) {
                            // Like the time-type row, this builds one chip per StoreOrderSource
                            // constant and highlights the one equal to uiState.selectedSource.
                            StoreOrderSource.values().forEach { source ->
                                StoreOrderFilterChip(
                                    label = stringResource(source.labelResId),
                                    selected = source == uiState.selectedSource,
                                    onClick = { onSourceChange(source) }
                                )
                            }
                        }
                    }
                    // Passing hintRes here shows the secondary hint text beside the section title.
                    StoreOrderFilterSection(
                        titleRes = R.string.pos_ui_settlement_device,
                        hintRes = R.string.pos_ui_settled_orders_only
                    ) {
                        // Two chips map onto the single Boolean onlyCurrentCashier, so exactly one
                        // of them is always highlighted. When it is false, "all devices" is
                        // selected. When it is true, "this POS only" is selected. Each chip sends
                        // its fixed value, so tapping the chip that is already selected sends the
                        // same value again.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(8))) {
                            StoreOrderFilterChip(
                                label = stringResource(R.string.pos_ui_all_devices),
                                selected = !uiState.onlyCurrentCashier,
                                onClick = { onOnlyCurrentCashierChange(false) }
                            )
                            StoreOrderFilterChip(
                                label = stringResource(R.string.pos_ui_this_pos_only),
                                selected = uiState.onlyCurrentCashier,
                                onClick = { onOnlyCurrentCashierChange(true) }
                            )
                        }
                    }
                    StoreOrderFilterSection(titleRes = R.string.pos_dining_style) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(8))) {
                            // The selected dining type is nullable, so this row can have no chip
                            // highlighted at all. Example: with type A selected, tapping A sends
                            // null and tapping B sends B.
                            StoreOrderDiningType.values().forEach { diningType ->
                                StoreOrderFilterChip(
                                    label = stringResource(diningType.labelResId),
                                    selected = diningType == uiState.selectedDiningType,
                                    onClick = {
                                        // Tapping the selected dining type again clears the filter.
                                        onDiningTypeChange(
                                            if (diningType == uiState.selectedDiningType) null else diningType
                                        )
                                    }
                                )
                            }
                        }
                    }
                    // This notice sits at the end of the scrolling column, so on short screens it
                    // shows up only after scrolling past the filters.
                    Text(
                        text = stringResource(R.string.pos_ui_last_30_days_only_see_more_in_store_admin),
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFFFF5E6), RoundedCornerShape(sdp(10)))
                            .padding(horizontal = sdp(12), vertical = sdp(10)),
                        color = Color(0xFF4A5565),
                        fontSize = sspAtLeast(14, 8f)
                    )
                }
                // The button row sits outside the scrolling column and keeps its own white
                // background, so it stays fixed at the bottom. The two equal weights split the
                // width that remains after the 14-unit gap.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = sdp(22), vertical = sdp(16)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(14)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Reset is drawn in the outlined, unselected style. The selected flag only
                    // switches the visual style and does not change what a tap does.
                    StoreOrderFilterBottomButton(
                        labelRes = R.string.pos_ui_reset,
                        selected = false,
                        modifier = Modifier.weight(1f),
                        onClick = onResetClick
                    )
                    // Confirm uses the filled style. Like Reset, it just forwards the tap to its
                    // callback, so applying or closing the filters is up to the caller.
                    StoreOrderFilterBottomButton(
                        labelRes = CoreR.string.core_common_confirm,
                        selected = true,
                        modifier = Modifier.weight(1f),
                        onClick = onConfirmClick
                    )
                }
            }
        }
    }
}

/**
 * Shows a label above a single-line, pill-shaped text field. The field shows value and reports
 * every edit through onValueChange, so it is controlled entirely by its caller.
 */
@Composable
private fun StoreOrderFilterInput(
    labelRes: Int,
    value: String,
    hintRes: Int,
    onValueChange: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(7))) {
        Text(
            text = stringResource(labelRes),
            color = Color(0xFF364153),
            fontSize = ssp(18)
        )
        // The decorationBox wraps the inner field in a rounded, bordered Surface. The fixed
        // 64-unit height from the modifier sets the field's outer size.
        CoreManagedBasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(sdp(64f)),
            singleLine = true,
            textStyle = TextStyle(color = Color(0xFF0A0A0A), fontSize = ssp(18)),
            decorationBox = { innerTextField ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(sdp(40)),
                    color = Color.White,
                    border = BorderStroke(sdp(1), Color(0xFFE5E7EB))
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = sdp(14)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                            // The placeholder shows only while value is blank, so a value of only
                            // spaces still shows the hint. Because it is declared before
                            // innerTextField in the same Box, the editable text is drawn above it.
                            if (value.isBlank()) {
                                Text(
                                    text = stringResource(hintRes),
                                    color = Color(0x800A0A0A),
                                    fontSize = ssp(18)
                                )
                            }
                            innerTextField()
                        }
                    }
                }
            }
        )
    }
}

/**
 * Puts an optional title row above the section content, with a 9-unit vertical gap between them.
 */
@Composable
private fun StoreOrderFilterSection(
    titleRes: Int?,
    hintRes: Int? = null,
    content: @Composable () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(9))) {
        // The hint is drawn only inside the title row. If titleRes is null, any hintRes passed in
        // is ignored.
        titleRes?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(it),
                    color = Color(0xFF6A7282),
                    fontSize = sspAtLeast(14, 8f)
                )
                if (hintRes != null) {
                    Spacer(modifier = Modifier.width(sdp(4)))
                    Text(
                        text = stringResource(hintRes),
                        color = Color(0xFF99A1AF),
                        fontSize = sspAtLeast(12, 8f)
                    )
                }
            }
        }
        content()
    }
}

/**
 * The whole rounded surface is the tap target. The selected flag changes only the background,
 * border and text colors, never the size, so the layout of a chip row does not shift when the
 * selection moves.
 */
@Composable
private fun StoreOrderFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit = {}
) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(sdp(40)),
        color = if (selected) Color(0xFFFFF5E6) else Color.White,
        border = BorderStroke(sdp(1), if (selected) Color(0xFFFF5C00) else Color(0xFFE5E7EB))
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = sdp(14), vertical = sdp(8)),
            color = if (selected) Color(0xFFFF5C00) else Color(0xFF364153),
            fontSize = ssp(18)
        )
    }
}

/**
 * Shows text in the same pill shape and height as the keyword field, but read-only. A tap anywhere
 * on it calls onClick, and the trailing arrow is decoration only.
 */
@Composable
private fun StoreOrderDateField(
    text: String,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(64f))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(sdp(40)),
        color = Color.White,
        border = BorderStroke(sdp(1), Color(0xFFE5E7EB))
    ) {
        Row(modifier = Modifier.padding(horizontal = sdp(14)), verticalAlignment = Alignment.CenterVertically) {
            Text(text = text, color = Color(0xFF0A0A0A), fontSize = ssp(18))
            // The weighted spacer takes the width left over after the text, which pushes the arrow
            // icon to the end edge.
            Spacer(modifier = Modifier.weight(1f))
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(sdp(24)),
                tint = Color(0xFF6A7282)
            )
        }
    }
}

/**
 * Draws a 1-unit horizontal line across the full width. It separates the time section from the
 * status section.
 */
@Composable
private fun StoreOrderDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(1))
            .background(Color(0xFFE5E7EB))
    )
}

/**
 * Draws a rounded bottom-bar button. When selected, it is filled with no border. Otherwise it is
 * white with a grey border.
 */
@Composable
private fun StoreOrderFilterBottomButton(
    labelRes: Int,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // heightIn sets only a minimum height, so the button can grow taller when its label wraps. It
    // still keeps its width from the modifier the caller passes in.
    Surface(
        modifier = modifier
            .heightIn(min = sdp(50))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(sdp(50)),
        color = if (selected) Color(0xFFFF5C00) else Color.White,
        border = if (selected) null else BorderStroke(sdp(1), Color(0xFFD1D5DC))
    ) {
        // The Box centers the label inside the surface when the button is taller or wider than the
        // text needs.
        Box(contentAlignment = Alignment.Center) {
            CoreActionButtonText(
                text = stringResource(labelRes),
                modifier = Modifier.padding(horizontal = sdp(8), vertical = sdp(8)),
                color = if (selected) Color.White else Color(0xFF364153),
                fontSize = ssp(20),
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Preview
@Composable
private fun StoreOrderFilterDrawerPreview() {
    OrderSystemTheme { }
}
