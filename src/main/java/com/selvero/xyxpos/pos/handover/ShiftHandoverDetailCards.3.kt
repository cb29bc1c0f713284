package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveFlowRow
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverFormulaSectionUiState

/**
 * A null callback is passed to the content unchanged.
 */
@Composable
fun ShiftHandoverFormulaSectionCard(
    section: ShiftHandoverFormulaSectionUiState,
    modifier: Modifier = Modifier,
    onActualInputChange: ((ShiftHandoverFormulaSectionUiState) -> Unit)? = null
) {
    // The card fills the height its parent allows instead of wrapping its content.
    Surface(
        modifier = modifier.fillMaxHeight(),
        shape = shiftHandoverCardShape(),
        color = Color.White,
        shadowElevation = sdp(2)
    ) {
        // Content is inset by sdp(32), the same inset the multi-section card uses, so a section
        // looks alike in either card.
        ShiftHandoverFormulaSectionContent(
            section,
            Modifier.padding(sdp(32)),
            onActualInputChange
        )
    }
}

/**
 * All sections share one card. An empty list still draws the white card with its padding but no
 * sections.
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
