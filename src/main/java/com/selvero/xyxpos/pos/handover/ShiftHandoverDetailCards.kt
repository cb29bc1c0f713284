/*
 * Builds the white, shadowed Compose cards of a shift handover detail screen. These are the header
 * with badge, notices and tabs, formula sections, a business summary, tables whose rows expand, a
 * paged metric board, grouped amounts, operation stats and a bottom action bar. Every card takes
 * ready UI state and callbacks, so selection and tab state stay with the caller. The one exception
 * is the table card, which keeps its own set of expanded row keys. Labels are usually read from a
 * resource id first and fall back to a plain string in the state. The metric board asks
 * calculateShiftHandoverMetricBoardRowCount how many rows to draw across all pages.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailScope
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailTab
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverNoticeUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTextTipUiState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.pos.R
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveFlowRow
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverFormulaSectionUiState
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import com.selvero.xyxpos.core.ui.adapt.ssp
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverBusinessSummaryUiState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableSectionUiState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverMetricBoardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverAmountGroupUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverGroupedAmountSectionUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverOperationStatCardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverOperationStatsUiState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * Public header card that stacks the cashier badge, the notice strip and the tab row. The same
 * scope goes to both the badge and the tab row, so their labels and tab set agree. The caller owns
 * the selected tab: the card only marks selectedTab and reports clicks through onTabSelected.
 * enabled reaches only the tab row, so notices stay clickable while tabs are disabled. scope is
 * nullable and defaults to SHIFT, and a null is passed on unchanged.
 */
@Composable
fun ShiftHandoverDetailHeaderCard(
    settleUserName: String,
    periodText: String,
    count: Int? = null,
    labels: List<String> = emptyList(),
    notices: List<ShiftHandoverNoticeUiState>,
    tips: List<ShiftHandoverTextTipUiState>,
    selectedTab: ShiftHandoverDetailTab,
    scope: ShiftHandoverDetailScope? = ShiftHandoverDetailScope.SHIFT,
    onTabSelected: (ShiftHandoverDetailTab) -> Unit,
    enabled: Boolean = true,
    onNoticeClick: (ShiftHandoverNoticeUiState) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes before fillMaxWidth, so any size limits the caller sets apply
    // first.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shiftHandoverCardShape(),
        color = Color.White,
        shadowElevation = 2.sdp(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 8.sdp(),
                    vertical = 8.sdp(),
                ),
            verticalArrangement = Arrangement.spacedBy(8.sdp()),
        ) {
            // Badge gets the person, period, optional count and labels; a null count and an empty
            // label list are forwarded as they are.
            ShiftHandoverCashierBadge(
                settleUserName = settleUserName,
                scope = scope,
                periodText = periodText,
                count = count,
                labels = labels,
            )
            // Each notice click passes the tapped notice object back through onNoticeClick.
            ShiftHandoverNoticeStrip(
                notices = notices,
                tips = tips,
                onNoticeClick = onNoticeClick,
            )
            ShiftHandoverDetailTabRow(
                selectedTab = selectedTab,
                onTabSelected = onTabSelected,
                enabled = enabled,
                scope = scope,
            )
        }
    }
}

/**
 * Draws the header card of the shift handover detail: the person and period
 * rows, the notice list, the tip list and the tab row at its foot.
 */
@Composable
private fun ShiftHandoverDetailHeaderCard(
    notices: List<ShiftHandoverNoticeUiState>,
    tips: List<ShiftHandoverTextTipUiState>,
    scope: ShiftHandoverDetailScope,
    personName: String,
    periodResId: Int?,
    defaultPeriod: String,
    periodArgs: List<String>,
    highlightNotices: Boolean,
    onNoticeClick: (ShiftHandoverNoticeUiState) -> Unit,
    selectedTab: ShiftHandoverDetailTab,
    onTabSelected: (ShiftHandoverDetailTab) -> Unit
) {
    // Bottom padding is smaller than the other three sides because the tab row closes the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 32.sdp(), top = 32.sdp(), end = 32.sdp(), bottom = 20.sdp())
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(28.sdp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Scope decides the person label: DAILY uses the daily settlement resource, and every
            // other scope uses the successor resource. Both the fixed string and the resource id
            // are handed over, and ShiftHandoverDetailHeaderItem chooses which one to show.
            ShiftHandoverDetailHeaderItem(
                label = if (scope == ShiftHandoverDetailScope.DAILY) "日结人：" else "交班人：",
                labelResId = if (scope == ShiftHandoverDetailScope.DAILY) R.string.pos_daily_settlement_person else R.string.pos_successor,
                value = personName
            )
            // With a periodResId, periodArgs are spread as format arguments. For example, two args
            // fill a resource that has two placeholders. Without an id, defaultPeriod is shown
            // verbatim.
            ShiftHandoverDetailHeaderItem(
                label = "统计周期：",
                labelResId = R.string.pos_statistical_period,
                value = periodResId?.let { stringResource(it, *periodArgs.toTypedArray()) } ?: defaultPeriod
            )
        }

        // These fixed spacers are drawn even when the notice or tip list is empty, so the section
        // gaps stay the same.
        Spacer(modifier = Modifier.height(40.sdp()))
        // Spacers go only between items. For three notices, a spacer follows index 0 and index 1
        // but not index 2.
        notices.forEachIndexed { index, item ->
            ShiftHandoverNoticeItem(item, highlightNotices) { onNoticeClick(item) }
            if (index != notices.lastIndex) Spacer(modifier = Modifier.height(16.sdp()))
        }

        Spacer(modifier = Modifier.height(26.sdp()))
        // Tips use the same between-items spacing as notices but take no highlight flag and no
        // click.
        tips.forEachIndexed { index, item ->
            ShiftHandoverTipItem(item)
            if (index != tips.lastIndex) Spacer(modifier = Modifier.height(16.sdp()))
        }

        Spacer(modifier = Modifier.height(34.sdp()))
        // CHECKOUT and BUSINESS tabs are always present. Each click reports its own fixed tab
        // value instead of the current selection.
        Row(
            horizontalArrangement = Arrangement.spacedBy(20.sdp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ShiftHandoverTopTabItem(
                text = stringResource(R.string.pos_payment_reconciliation),
                selected = selectedTab == ShiftHandoverDetailTab.CHECKOUT
            ) { onTabSelected(ShiftHandoverDetailTab.CHECKOUT) }
            ShiftHandoverTopTabItem(
                text = stringResource(R.string.pos_statistics),
                selected = selectedTab == ShiftHandoverDetailTab.BUSINESS
            ) { onTabSelected(ShiftHandoverDetailTab.BUSINESS) }
            // DISH_SALES appears only under DAILY. Under any other scope, a selectedTab of
            // DISH_SALES leaves no drawn tab marked selected.
            if (scope == ShiftHandoverDetailScope.DAILY) {
                ShiftHandoverTopTabItem(
                    text = stringResource(R.string.pos_dishes_sales),
                    selected = selectedTab == ShiftHandoverDetailTab.DISH_SALES
                ) { onTabSelected(ShiftHandoverDetailTab.DISH_SALES) }
            }
        }
    }
}

/**
 * Single formula section in its own card. fillMaxHeight lets cards placed side by side in a
 * bounded-height parent match in height. onActualInputChange is handed on as the footer action
 * callback, so it fires when the footer text is tapped.
 */
@Composable
fun ShiftHandoverFormulaSectionCard(
    section: ShiftHandoverFormulaSectionUiState,
    modifier: Modifier = Modifier,
    onActualInputChange: ((ShiftHandoverFormulaSectionUiState) -> Unit)? = null
) {
    Surface(
        modifier = modifier.fillMaxHeight(),
        shape = shiftHandoverCardShape(),
        color = Color.White,
        shadowElevation = sdp(2)
    ) {
        ShiftHandoverFormulaSectionContent(
            section,
            Modifier.padding(sdp(32)),
            onActualInputChange
        )
    }
}

/**
 * Lays several formula sections out in one shared card through CoreAdaptiveFlowRow, with 32 sdp
 * gaps between sections. Every section gets the same footer callback, and that callback receives
 * the tapped section's state so the caller can tell which section was used.
 */
@Composable
fun ShiftHandoverFormulaSectionsCard(
    sections: List<ShiftHandoverFormulaSectionUiState>,
    modifier: Modifier = Modifier,
    onActualInputChange: ((ShiftHandoverFormulaSectionUiState) -> Unit)? = null
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shiftHandoverCardShape(),
        color = Color.White,
        shadowElevation = sdp(2)
    ) {
        CoreAdaptiveFlowRow(
            Modifier
                .fillMaxWidth()
                .padding(sdp(32)),
            Arrangement.spacedBy(sdp(32)),
            24.dp,
            1,
            Alignment.Top
        ) {
            // weight(1f) splits the row width equally, so three sections each get a third of the
            // width after the gaps.
            sections.forEach { state ->
                // Portrait windows stack sections at full width; otherwise they share the row.
                ShiftHandoverFormulaSectionContent(
                    state,
                    if (isPortraitWindow()) Modifier.fillMaxWidth() else Modifier.weight(1f),
                    onActualInputChange
                )
            }
        }
    }
}

/**
 * Draws the formula section of the shift handover cards: a title, a card
 * with metric rows, operators, supplemental metrics and an optional footer action.
 */
@Composable
private fun ShiftHandoverFormulaSectionContent(
    state: ShiftHandoverFormulaSectionUiState,
    modifier: Modifier = Modifier,
    onFooterActionClick: ((ShiftHandoverFormulaSectionUiState) -> Unit)?,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.sdp()),
    ) {
        // The resource id wins over the plain title; the subtitle is resolved the same way from
        // suffixTextResId and suffixText.
        ShiftHandoverSectionTitleItem(
            title = state.titleResId?.let { stringResource(it) } ?: state.title,
            subtitle = state.suffixTextResId?.let { stringResource(it) } ?: state.suffixText,
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = shiftHandoverCardShape(),
            color = shiftHandoverLightOrangeColor,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 33.sdp(),
                        top = 33.sdp(),
                        end = 33.sdp(),
                        // Without a footer action the card needs extra bottom space.
                        bottom = if (
                            state.footerActionTextResId != null || state.footerActionText != null
                        ) {
                            33.sdp()
                        } else {
                            49.sdp()
                        }
                    ),
                verticalArrangement = Arrangement.spacedBy(28.sdp()),
            ) {
                // Metrics and operators are interleaved: operator i follows metric i when it
                // exists. Three metrics with two operators give M0 op0 M1 op1 M2. Metrics share
                // the width by weight, and operators take only their own width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    state.metrics.forEachIndexed { index, metric ->
                        ShiftHandoverFormulaMetricItem(
                            metric = metric,
                            modifier = Modifier.weight(1f),
                        )
                        // If operators has as many entries as metrics, an operator is also drawn
                        // after the last metric; operators beyond the metric count are never
                        // drawn.
                        if (index < state.operators.size) {
                            ShiftHandoverFormulaOperatorItem(
                                text = state.operators[index],
                            )
                        }
                    }
                }
                // The leading weighted spacer takes one equal slot, so supplemental metrics fill
                // the slots to its right. With two supplementals, the spacer and each metric get a
                // third of the width.
                if (state.supplementalMetrics.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Spacer(modifier = Modifier.weight(1f))
                        state.supplementalMetrics.forEach { metric ->
                            ShiftHandoverFormulaMetricItem(
                                metric = metric,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
                // The footer text comes from the resource first, then the plain string. When both
                // are null, no footer is drawn.
                val footerActionText = state.footerActionTextResId?.let { stringResource(it) }
                    ?: state.footerActionText
                if (footerActionText != null) {
                    // The lambda is remembered against both the callback and the state, so a tap
                    // always reports the current state object. The click is disabled when there is
                    // no callback.
                    val footerActionClick: () -> Unit = remember(onFooterActionClick, state) {
                        { onFooterActionClick?.invoke(state) }
                    }
                    Text(
                        text = footerActionText,
                        modifier = Modifier.clickable(
                            enabled = onFooterActionClick != null,
                            onClick = footerActionClick,
                        ),
                        color = shiftHandoverOrangeColor,
                        fontSize = 24.ssp(),
                        lineHeight = 24.ssp(),
                    )
                }
            }
        }
    }
}

// Business summary card: a formula row of metrics and operators next to the settled order count.
@Composable
fun ShiftHandoverBusinessSummaryCard(
    state: ShiftHandoverBusinessSummaryUiState,
    modifier: Modifier = Modifier
) {
    // Minimum height of 312 keeps this card level with neighbouring cards, even with short
    // content.
    Surface(
        modifier = modifier.heightIn(min = 312.sdp()),
        shape = shiftHandoverCardShape(),
        color = Color.White,
        shadowElevation = 2.sdp()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.sdp()),
            verticalArrangement = Arrangement.spacedBy(16.sdp()),
            horizontalAlignment = Alignment.Start
        ) {
            ShiftHandoverSectionTitleItem(
                state.titleResId?.let { stringResource(it) } ?: state.title
            )

            // Left panel takes the remaining width by weight. The right panel showing the settled
            // order count is fixed at 400 sdp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 190.sdp()),
                horizontalArrangement = Arrangement.spacedBy(20.sdp()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 190.sdp()),
                    shape = shiftHandoverCardShape(),
                    color = shiftHandoverLightOrangeColor
                ) {
                    // Padding matches the footer-less formula card: 33 on three sides and 49 at
                    // the bottom.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 33.sdp(), top = 33.sdp(), end = 33.sdp(), bottom = 49.sdp()),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Same metric and operator interleaving as the formula section: operator i
                        // follows metric i while one exists.
                        state.metrics.forEachIndexed { index, metric ->
                            ShiftHandoverFormulaMetricItem(
                                metric = metric,
                                modifier = Modifier.weight(1f)
                            )
                            if (index < state.operators.size) {
                                ShiftHandoverFormulaOperatorItem(
                                    state.operators[index]
                                )
                            }
                        }
                    }
                }

                Surface(
                    modifier = Modifier
                        .width(400.sdp())
                        .heightIn(min = 190.sdp()),
                    shape = shiftHandoverCardShape(),
                    color = shiftHandoverLightOrangeColor
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 33.sdp(), top = 33.sdp(), end = 33.sdp(), bottom = 49.sdp()),
                        verticalArrangement = Arrangement.spacedBy(12.sdp()),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = stringResource(R.string.pos_settled_orders),
                            color = Color(0xFF4A5565),
                            fontSize = 24.ssp()
                        )
                        // settledOrderCountText is shown exactly as given; this card does no
                        // formatting.
                        Text(
                            text = state.settledOrderCountText,
                            color = Color(0xFF101828),
                            fontSize = 40.ssp(),
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Table card that keeps the set of expanded row stable keys in local state. The visible rows are
 * worked out from that set by resolveShiftHandoverVisibleTableRows.
 */
@Composable
fun ShiftHandoverTableSectionCard(
    section: ShiftHandoverTableSectionUiState,
    modifier: Modifier = Modifier
) {
    // Expanded rows are reset whenever the section type changes.
    val expandedStableKeys = remember(section.type) { mutableStateOf(emptySet<String>()) }
    // Keyed on both the rows and the current expanded set, so visible rows are recomputed only
    // when data changes or a row is toggled.
    val visibleRows = remember(
        section.rows, expandedStableKeys.value
    ) {
        resolveShiftHandoverVisibleTableRows(
            rows = section.rows,
            expandedRowKeys = expandedStableKeys.value
        )
    }
    Surface(
        modifier = modifier,
        shape = shiftHandoverCardShape(),
        color = Color.White,
        shadowElevation = 2.sdp()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.sdp()),
            verticalArrangement = Arrangement.spacedBy(16.sdp())
        ) {
            ShiftHandoverSectionTitleItem(
                title = section.titleResId?.let { stringResource(it) } ?: section.title,
                subtitle = section.subtitleResId?.let { stringResource(it) } ?: section.subtitle
            )
            // One rounded border wraps the header row and all data rows, so they read as a single
            // table.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.sdp(), Color(0xFFE5E7EB), shiftHandoverCardShape())
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF9FAFB))
                        .padding(vertical = 16.sdp()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Header text uses columnResIds by position and falls back to the column
                    // string where no id exists. With four columns and two ids, columns 2 and 3
                    // show their plain strings. Column indices listed in centeredColumns are
                    // centred; all others start-aligned.
                    section.columns.forEachIndexed { columnIndex, column ->
                        ShiftHandoverTableHeaderItem(
                            text = section.columnResIds.getOrNull(columnIndex)
                                ?.let { stringResource(it) }
                                ?: column,
                            modifier = Modifier.weight(1f),
                            textAlign = if (columnIndex in section.centeredColumns) {
                                TextAlign.Center
                            } else {
                                TextAlign.Start
                            }
                        )
                    }
                }
                // A divider follows every visible row except the last, so the border alone closes
                // the table.
                visibleRows.forEachIndexed { rowIndex, row ->
                    // Only rows with children and a stable key can be expanded.
                    val stableKey = row.stableKey?.takeIf { row.childRows.isNotEmpty() }
                    val isExpanded = stableKey != null && stableKey in expandedStableKeys.value
                    // Rows without an expandable key get a null onClick, so only rows with
                    // children can be toggled.
                    ShiftHandoverTableRowItem(
                        row = row,
                        showDivider = rowIndex != visibleRows.lastIndex,
                        centeredColumns = section.centeredColumns,
                        expanded = isExpanded,
                        onClick = stableKey?.let { rowStableKey ->
                            remember(expandedStableKeys, isExpanded, rowStableKey) {
                                {
                                    // A new set is assigned each time instead of being mutated in
                                    // place, so the state write triggers recomposition and
                                    // visibleRows is recomputed. Tapping an expanded row removes
                                    // its key; tapping a collapsed one adds it.
                                    expandedStableKeys.value = expandedStableKeys.value.let { current ->
                                        if (isExpanded) {
                                            current - rowStableKey
                                        } else {
                                            current + rowStableKey
                                        }
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

// Table section selection helper and the metric board card, which lays out the
// section title, the tabs and the metric rows.
// Members used here but declared elsewhere in the file:
//   fun calculateShiftHandoverMetricBoardRowCount(pageSizes: Iterable<Int>, columns: Int): Int
private fun MutableState<Set<String>>.toggleTableSectionSelection(checked: Boolean, key: String) {
    // checked true removes the key and false adds it. For example, value {"a"} with checked true
    // and key "a" becomes an empty set.
    value = if (checked) value - key else value + key
}

/**
 * Paged metric board. pages maps each tab name to its items. selectedTab picks the page to draw,
 * and a tab with no entry gives an empty page. Rows are counted over every page, not just the
 * selected one, so the card keeps its height when the user switches tabs. Missing slots are padded
 * with spacers.
 */
@Composable
fun ShiftHandoverMetricBoardCard(
    section: ShiftHandoverMetricBoardUiState,
    selectedTab: String,
    onTabSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false
) {
    val pageItems = section.pages[selectedTab].orEmpty()
    // Three metrics per row. The same value goes to the row count helper and to the slicing below,
    // so both agree.
    val columns = 3
    // Every page's size goes in, so the row count comes from the largest page.
    val rowCount = calculateShiftHandoverMetricBoardRowCount(
        section.pages.values.map { it.size },
        columns
    )

    Surface(
        modifier = modifier,
        shape = shiftHandoverCardShape(),
        color = Color.White,
        shadowElevation = 2.sdp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.sdp),
            verticalArrangement = Arrangement.spacedBy(16.sdp),
            horizontalAlignment = Alignment.Start,
        ) {
            ShiftHandoverSectionTitleItem(
                title = section.titleResId?.let { stringResource(it) } ?: section.title,
                subtitle = section.subtitle
            )
            // Tabs scroll sideways when they overflow. Each label uses tabResIds by position and
            // falls back to the tab key, while selection and callbacks always use the raw key.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(12.sdp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                section.tabs.forEachIndexed { index, tab ->
                    val tabLabel = section.tabResIds.getOrNull(index)?.let { stringResource(it) } ?: tab
                    ShiftHandoverMiniTabItem(
                        text = tabLabel,
                        selected = tab == selectedTab,
                        onClick = { onTabSelected(tab) },
                    )
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(24.sdp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Example with page sizes 7 and 4: rowCount is 3. For the 4-item page, row 0
                // covers 0 to 3 and row 1 covers 3 to 4. Row 2 starts at min(6, 4) = 4 with zero
                // items, so its slice is empty and the row holds three spacers.
                repeat(rowCount) { rowIndex ->
                    val startIndex = minOf(rowIndex * columns, pageItems.size)
                    // Row count covers the largest page, so a row may start past this page's items.
                    val itemsInRow = (pageItems.size - startIndex).coerceIn(0, columns)
                    val endIndex = startIndex + itemsInRow
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(16.sdp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // isFirst is set for the first item in a row. isLast is set only for
                            // the item in column index 2, so a row with fewer than three items has
                            // no item marked last.
                            pageItems.subList(startIndex, endIndex).forEachIndexed { indexInRow, item ->
                                ShiftHandoverMetricBoardItem(
                                    metric = item,
                                    modifier = Modifier.weight(1f),
                                    isFirst = indexInRow == 0,
                                    isLast = indexInRow == columns - 1,
                                    useFirstHighlightColor = highlighted,
                                )
                            }
                            // Fills the empty slots with weighted spacers of at least 80 sdp, so a
                            // short row keeps the same column widths and height. A row with one
                            // item gets two spacers.
                            repeat(columns - itemsInRow) {
                                Spacer(
                                    modifier = Modifier
                                        .weight(1f)
                                        .heightIn(min = 80.sdp),
                                )
                            }
                        }
                        // Dividers separate rows and are not drawn after the final row.
                        if (rowIndex != rowCount - 1) {
                            HorizontalDivider(
                                modifier = Modifier.padding(top = 24.sdp),
                                thickness = 1.sdp,
                                color = Color(0xFFE5E7EB)
                            )
                        }
                    }
                }
            }
        }
    }
}

// Rows needed by the largest page: each page's size is rounded up to whole rows of `columns`.
fun calculateShiftHandoverMetricBoardRowCount(
    pageSizes: Iterable<Int>,
    columns: Int,
): Int {
    // Throws IllegalArgumentException when columns is zero or negative, before any division.
    require(columns > 0) { "指标列数必须大于 0" }
    // Negative sizes are treated as 0, and each size is rounded up by integer division. For sizes
    // [7, 4, 0] with columns 3: (7+2)/3 = 3, (4+2)/3 = 2 and 0, so the result is 3. An empty
    // iterable gives 0.
    return pageSizes.maxOfOrNull { pageSize ->
        maxOf(pageSize, 0).let { size ->
            (size + columns - 1) / columns
        }
    } ?: 0
}

/**
 * Grouped amount card: a title, a light orange summary panel with the label from the turnover
 * resource and section.totalText, then every regular group followed by every supplemental group.
 * All groups are drawn by ShiftHandoverAmountGroupItem.
 */
@Composable
fun ShiftHandoverGroupedAmountCard(
    section: ShiftHandoverGroupedAmountSectionUiState,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = shiftHandoverCardShape(),
        color = Color.White,
        shadowElevation = sdp(2),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(sdp(32)),
            verticalArrangement = Arrangement.spacedBy(sdp(16)),
        ) {
            ShiftHandoverSectionTitleItem(
                title = section.titleResId?.let { stringResource(it) } ?: section.title,
                subtitle = section.subtitle,
            )
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = sdp(128)),
                shape = shiftHandoverSmallCardShape(),
                color = shiftHandoverLightOrangeColor,
            ) {

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = sdp(24),
                            vertical = sdp(24)
                        ),
                    verticalArrangement = Arrangement.spacedBy(sdp(8)),
                ) {

                    Text(
                        text = stringResource(R.string.pos_turnover),
                        color = Color(0xFF4A5565),
                        fontSize = ssp(24),
                    )

                    Text(
                        text = section.totalText,
                        color = Color(0xFF101828),
                        fontSize = ssp(24),
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(sdp(12)),
                horizontalAlignment = Alignment.Start,
            ) {
                // Regular and supplemental groups share one column with 12 sdp spacing, and
                // supplemental groups always come after the regular ones.
                section.groups.forEach { group: ShiftHandoverAmountGroupUiState ->
                    ShiftHandoverAmountGroupItem(group = group)
                }
                if (section.supplementalGroups.isNotEmpty()) {
                    section.supplementalGroups.forEach { group: ShiftHandoverAmountGroupUiState ->
                        ShiftHandoverAmountGroupItem(group = group)
                    }
                }
            }
        }
    }
}

// Operation stats card: a white surface holding a section title, a
// horizontally scrollable row of tabs, and a row of stat items for the selected tab.
@Composable
fun ShiftHandoverOperationStatsCard(
    state: ShiftHandoverOperationStatsUiState,
    selectedTab: String,
    onTabSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // A selectedTab with no entry in pages gives an empty list, so the stats row draws no items.
    val items = state.pages[selectedTab].orEmpty()
    Surface(
        modifier = modifier,
        shape = shiftHandoverCardShape(),
        color = Color.White,
        shadowElevation = 2.sdp()
    ) {
        // No bottom padding is set, so the stat items reach the lower edge of the card's content
        // area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 32.sdp(), top = 32.sdp(), end = 32.sdp()),
            verticalArrangement = Arrangement.spacedBy(16.sdp())
        ) {
            ShiftHandoverSectionTitleItem(state.titleResId?.let { stringResource(it) } ?: state.title)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                state.tabs.forEachIndexed { index, tab ->
                    ShiftHandoverMiniTabItem(
                        text = state.tabResIds.getOrNull(index)?.let { stringResource(it) } ?: tab,
                        selected = tab == selectedTab,
                        onClick = { onTabSelected(tab) }
                    )
                }
            }
            // IntrinsicSize.Min makes the row only as tall as its tallest item, which lets items
            // that fill their height line up.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                verticalAlignment = Alignment.Top
            ) {
                // Items share the width equally. Here isLast follows the real item count, so the
                // final item of any page is marked last.
                items.forEachIndexed { index, item ->
                    ShiftHandoverOperationStatItem(
                        card = item,
                        modifier = Modifier.weight(1f),
                        isFirst = index == 0,
                        isLast = index == items.lastIndex
                    )
                }
            }
        }
    }
}

// Bottom bar: checkbox and label on the left, footer buttons on the right.
@Composable
fun ShiftHandoverBottomBar(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    handoverEnabled: Boolean = true,
    onHandover: () -> Unit = {},
    onOpenDrawer: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Bottom bar split into two equal halves by weight: the print slip toggle on the left and the
    // action buttons on the right.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = Color.White,
        shadowElevation = sdp(8),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(32), vertical = sdp(13)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping anywhere in the left half reports the inverse of checked. The Checkbox
            // itself reports the new value it computes, so both paths go through onCheckedChange.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onCheckedChange(!checked) },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = checked,
                    onCheckedChange = onCheckedChange,
                    colors = CheckboxDefaults.colors(
                        checkedColor = shiftHandoverOrangeColor,
                        uncheckedColor = Color(0xFFB8B8BD),
                    ),
                )
                Text(
                    text = stringResource(R.string.pos_print_shift_slip),
                    color = Color(0xFF19191C),
                    fontSize = ssp(22),
                )
            }

            // The buttons are end-aligned in the right half and capped at 336 sdp wide, with each
            // button taking half of that width.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Row(
                    modifier = Modifier
                        .widthIn(max = sdp(336))
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ShiftHandoverFooterButtonItem(
                        text = stringResource(R.string.pos_open_drawer),
                        selected = false,
                        onClick = onOpenDrawer,
                        modifier = Modifier.weight(1f),
                    )
                    // handoverEnabled applies only to the handover button; the drawer button gets
                    // no enabled argument.
                    ShiftHandoverFooterButtonItem(
                        text = stringResource(R.string.pos_handover_2),
                        selected = true,
                        enabled = handoverEnabled,
                        onClick = onHandover,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

// Setter behind the table section's delegated selection state.
private fun updateSelectedTableKeys(
    selectedTableKeys: MutableState<Set<String>>,
    updated: Set<String>
) {
    // Replaces the whole set, so observers of the state see one write per update.
    selectedTableKeys.value = updated
}

// Inverts the bottom bar's checked flag and reports it.
private fun toggleBottomBarSelection(
    onConfirmHandover: (Boolean) -> Unit,
    selected: Boolean
) {
    // selected false reports true, and selected true reports false.
    onConfirmHandover(!selected)
}

@Preview
@Composable
private fun ShiftHandoverDetailHeaderCardPreview() {
    // Renders the other preview, so the bottom bar sits inside two nested OrderSystemTheme
    // wrappers.
    OrderSystemTheme {
        ShiftHandoverDetailCardsPreview()
    }
}

@Preview
@Composable
private fun ShiftHandoverDetailCardsPreview() {
    OrderSystemTheme {
        // Positional arguments: unchecked, an empty checked callback, handover enabled, then empty
        // handover and drawer callbacks and a plain Modifier.
        ShiftHandoverBottomBar(false, {}, true, {}, {}, Modifier)
    }
}
