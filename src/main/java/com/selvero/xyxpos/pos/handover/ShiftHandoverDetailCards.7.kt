package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverMetricBoardUiState

// Table section selection helper and the metric board card, which lays out the
// section title, the tabs and the metric rows.
// Members used here but declared elsewhere in the file:
//   fun calculateShiftHandoverMetricBoardRowCount(pageSizes: Iterable<Int>, columns: Int): Int
private fun MutableState<Set<String>>.toggleTableSectionSelection(checked: Boolean, key: String) {
    // A checked key is removed and an unchecked one added, so callers pass the key's current state
    // and get it flipped.
    value = if (checked) value - key else value + key
}

@Composable
fun ShiftHandoverMetricBoardCard(
    section: ShiftHandoverMetricBoardUiState,
    selectedTab: String,
    onTabSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false
) {
    // An unknown tab yields an empty list, so rows render as spacers only.
    val pageItems = section.pages[selectedTab].orEmpty()
    val columns = 3
    // Counted over every page rather than the selected one, so switching tabs keeps the same
    // number of rows and the card height stays fixed.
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
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(12.sdp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                section.tabs.forEachIndexed { index, tab ->
                    val tabLabel = section.tabResIds.getOrNull(index)?.let { stringResource(it) } ?: tab
                    ShiftHandoverMiniTabItem(
                        title = tabLabel,
                        selected = tab == selectedTab,
                        onClick = { onTabSelected(tab) },
                    )
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(24.sdp),
                horizontalAlignment = Alignment.Start,
            ) {
                repeat(rowCount) { rowIndex ->
                    val startIndex = rowIndex * columns
                    // Row count covers the largest page, so a row may start past this page's items.
                    val itemsInRow = (pageItems.size - startIndex).coerceIn(0, columns)
                    // With 7 items, rowIndex 2 gives startIndex 6, itemsInRow 1 and endIndex 7.
                    val endIndex = startIndex + itemsInRow
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Intrinsic minimum height lets the items in a row share one height.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(16.sdp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            pageItems.subList(startIndex, endIndex).forEachIndexed { indexInRow, item ->
                                ShiftHandoverMetricBoardItem(
                                    item = item,
                                    modifier = Modifier.weight(1f),
                                    isFirstInRow = indexInRow == 0,
                                    isLastInRow = indexInRow == columns - 1,
                                    useFirstHighlightColor = highlighted,
                                )
                            }
                            // Spacers fill the unused cells so partial rows keep the same three
                            // equal column widths and an 80-unit minimum height.
                            repeat(columns - itemsInRow) {
                                Spacer(
                                    modifier = Modifier
                                        .weight(1f)
                                        .heightIn(min = 80.sdp),
                                )
                            }
                        }
                        // Dividers go only between rows, never after the last one.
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
