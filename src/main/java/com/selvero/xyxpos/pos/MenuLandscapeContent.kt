/*
 * Lays out the landscape menu screen as a pager of entries above a footer bar, with a fixed gap at
 * the bottom. The pager's indicator and page paddings come from the height and width its area
 * actually receives. The entry, drag, reorder, commit and first-draw callbacks go to the pager
 * unchanged.
 */
package com.selvero.xyxpos.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.menu.MenuEntryUiState
import com.selvero.xyxpos.pos.bean.menu.MenuRuntimeUiState

@Composable
fun MenuLandscapeContent(
    entries: List<MenuEntryUiState>,
    state: MenuRuntimeUiState,
    onEntryClick: (MenuEntryUiState) -> Unit,
    onDragStarted: () -> Unit,
    onReordered: (List<MenuEntryUiState>) -> Unit,
    onCommit: () -> Unit,
    onFirstDraw: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 48.sdp()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives this area all the height the footer and spacer leave, so maxHeight
        // below is that remainder.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // Height beyond 460 sdp, clamped to 16–72 sdp: a 500 sdp tall area gives 40 sdp, a 600
            // sdp one gives 72, a 450 sdp one gives 16.
            val centerCardSize = (maxHeight - 460.sdp()).coerceIn(16.sdp(), 72.sdp())
            // Half the width beyond 1605 sdp, never negative: an area 1805 sdp wide gives 100 sdp,
            // a narrower one gives 0.
            val horizontalPadding = ((maxWidth - 1605.sdp()) / 2).coerceAtLeast(0.dp)
            MenuEntryPager(
                entries = entries,
                pageIndicatorPadding = centerCardSize,
                pagePadding = horizontalPadding,
                onEntryClick = onEntryClick,
                onDragStarted = onDragStarted,
                onReordered = onReordered,
                onCommit = onCommit,
                onFirstDraw = onFirstDraw,
            )
        }
        // A blank device type shows the unassigned label instead.
        MenuFooterBar(
            buildInfoText = state.buildInfoText,
            deviceTypeText = state.deviceTypeText
                .ifBlank { stringResource(R.string.pos_menu_device_unassigned) },
            ipAddress = state.ipAddress,
        )
        Spacer(modifier = Modifier.height(32.sdp()))
    }
}
