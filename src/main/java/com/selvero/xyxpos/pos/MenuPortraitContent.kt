/*
 * Builds the portrait menu screen as one full-size padded column: the entry grid on top takes all
 * leftover height and a footer sits below at its natural size. The grid's click, drag, reorder,
 * commit and first-draw callbacks pass straight through to MenuEntryGrid, so the caller owns that
 * handling. The footer reads only three strings from the runtime state. Sizes go through sdp and
 * ssp.
 */
package com.selvero.xyxpos.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.brand.LuckyPosBrandImage
import com.selvero.xyxpos.pos.bean.menu.MenuEntryUiState
import com.selvero.xyxpos.pos.bean.menu.MenuRuntimeUiState

@Composable
fun MenuPortraitContent(
    entries: List<MenuEntryUiState>,
    state: MenuRuntimeUiState,
    onEntryClick: (MenuEntryUiState) -> Unit,
    onDragStarted: () -> Unit,
    onReordered: (List<MenuEntryUiState>) -> Unit,
    onCommit: () -> Unit,
    onFirstDraw: () -> Unit,
) {
    CorePortraitContentScope {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.sdp(), vertical = 20.sdp()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Column measures unweighted children first, so weight(1f) gives the grid only the
            // height left after the footer; without it the grid could push the footer off screen.
            MenuEntryGrid(
                entries = entries,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                onEntryClick = onEntryClick,
                onDragStarted = onDragStarted,
                onReordered = onReordered,
                onCommit = onCommit,
                onFirstDraw = onFirstDraw,
            )
            MenuFooterBar(
                buildInfoText = state.buildInfoText,
                deviceTypeText = state.deviceTypeText,
                ipAddress = state.ipAddress,
            )
        }
    }
}

@Composable
fun MenuFooterBar(
    buildInfoText: String,
    deviceTypeText: String,
    ipAddress: String,
) {
    // spacedBy puts the 8 sdp gap only between the brand image and the text, not above or below
    // them.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        LuckyPosBrandImage(
            modifier = Modifier
                .width(192.sdp())
                .height(40.sdp()),
        )
        // Empty values keep their separators, so an empty deviceTypeText shows as "a |  | c"; the
        // 0xCC alpha draws white at about 80% opacity.
        Text(
            text = "$buildInfoText | $deviceTypeText | $ipAddress",
            color = Color(0xCCFFFFFF),
            fontSize = 20.ssp(),
            lineHeight = 28.ssp(),
        )
    }
}
