package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverOperationStatCardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverOperationStatsUiState

// Operation stats card: a white surface holding a section title, a
// horizontally scrollable row of tabs, and a row of stat items for the selected tab.
@Composable
fun ShiftHandoverOperationStatsCard(
    state: ShiftHandoverOperationStatsUiState,
    selectedTab: String,
    onTabSelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // A selected tab with no entry in pages gives an empty list, so the stat row renders nothing
    // instead of failing.
    val items = state.pages[selectedTab].orEmpty()
    Surface(
        modifier = modifier,
        shape = shiftHandoverCardShape(),
        color = Color.White,
        shadowElevation = 2.sdp()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 32.sdp(), top = 32.sdp(), end = 32.sdp()),
            verticalArrangement = Arrangement.spacedBy(16.sdp())
        ) {
            // A title resource id takes precedence over the plain title.
            ShiftHandoverSectionTitleItem(state.titleResId?.let { stringResource(it) } ?: state.title)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Labels pair with tabs by index, so tabResIds must follow the order of tabs. A
                // tab with no resource id at its index falls back to its raw string. Selection and
                // the callback always use the raw tab string, never the label.
                state.tabs.forEachIndexed { index, tab ->
                    ShiftHandoverMiniTabItem(
                        label = state.tabResIds.getOrNull(index)?.let { stringResource(it) } ?: tab,
                        selected = tab == selectedTab,
                        onClick = { onTabSelected(tab) }
                    )
                }
            }
            // The minimum intrinsic height gives every item the height of the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                verticalAlignment = Alignment.Top
            ) {
                // Each item takes an equal share of the width. With one item, it is flagged both
                // first and last.
                items.forEachIndexed { index, item ->
                    ShiftHandoverOperationStatItem(
                        item = item,
                        modifier = Modifier.weight(1f),
                        isFirst = index == 0,
                        isLast = index == items.lastIndex
                    )
                }
            }
        }
    }
}
