package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableSectionUiState

@Composable
fun ShiftHandoverTableSectionCard(
    section: ShiftHandoverTableSectionUiState,
    modifier: Modifier = Modifier
) {
    // Expanded rows are reset whenever the section type changes.
    val expandedStableKeys = remember(section.type) { mutableStateOf(emptySet<String>()) }
    // Keyed on the expanded-set value as well as the rows, so every toggle recomputes which rows
    // are visible.
    val visibleRows = remember(
        section.rows, expandedStableKeys.value
    ) {
        resolveShiftHandoverVisibleTableRows(
            rows = section.rows,
            expandedStableKeys = expandedStableKeys.value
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
            // A resource id, when present, takes precedence over the plain title or subtitle
            // string.
            ShiftHandoverSectionTitleItem(
                title = section.titleResId?.let { stringResource(it) } ?: section.title,
                subtitle = section.subtitleResId?.let { stringResource(it) } ?: section.subtitle
            )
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
                    // Each column gets equal width. A resource id at the same index overrides the
                    // raw column text, and columns beyond the id list fall back to that text.
                    section.columns.forEachIndexed { columnIndex, column ->
                        ShiftHandoverTableHeaderItem(
                            title = section.columnResIds.getOrNull(columnIndex)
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
                visibleRows.forEachIndexed { rowIndex, row ->
                    // Only rows with children and a stable key can be expanded.
                    val stableKey = row.stableKey?.takeIf { row.childRows.isNotEmpty() }
                    val isExpanded = stableKey != null && stableKey in expandedStableKeys.value
                    // The divider is drawn under every visible row except the last. Rows that
                    // cannot expand get a null toggle. The toggle lambda is remembered with
                    // isExpanded as a key because it captures that value. A cached copy would
                    // otherwise keep adding or removing in the old direction.
                    ShiftHandoverTableRowItem(
                        row = row,
                        showDivider = rowIndex != visibleRows.lastIndex,
                        centeredColumns = section.centeredColumns,
                        isExpanded = isExpanded,
                        onToggleExpanded = stableKey?.let { rowStableKey ->
                            remember(expandedStableKeys, isExpanded, rowStableKey) {
                                {
                                    // A new set is assigned rather than the current one being
                                    // mutated, so the state change is observed and the visible-row
                                    // list is rebuilt.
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
