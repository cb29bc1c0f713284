package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.icon.CoreQuantityActionIcon
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskMemberUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRemarkTagUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRightPanelMode
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskStaffUiState

/**
 * Clip comes before background and clickable, so the white fill and the touch ripple both stay
 * inside the same rounded corners the border draws.
 */
@Composable
private fun OpenDeskCountButton(enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier =
            Modifier
                .size(sdp(48))
                .clip(RoundedCornerShape(sdp(12)))
                .background(Color.White)
                .border(
                    BorderStroke(sdp(1), Color(0xFFE6E9F0)),
                    RoundedCornerShape(sdp(12)),
                ).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        CoreQuantityActionIcon(
            enabled,
            Modifier.size(sdp(28)),
            Color(0xFF8C95A6),
        )
    }
}

@Composable
private fun OpenDeskSelectionField(
    label: String,
    value: String,
    onClick: () -> Unit,
) {
    OpenDeskFieldCard(onClick = onClick) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = sdp(28), vertical = sdp(36)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = Color(0xFF31333A),
                fontSize = ssp(20),
            )
            // The weighted spacer takes the free width, keeping the label at the start and the
            // value and arrow at the end.
            Spacer(modifier = Modifier.weight(1f))
            // One line with an ellipsis keeps a long value from growing the field's height.
            Text(
                text = value,
                color = Color(0xFF8F96A5),
                fontSize = ssp(20),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.width(sdp(8)))
            // The auto-mirrored arrow flips in right-to-left layouts. It is decorative, so it has
            // no content description; the label text describes the row.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(sdp(22)),
                tint = Color(0xFFB5BCC8),
            )
        }
    }
}

@Composable
private fun OpenDeskRightPanel(
    state: OpenDeskDialogUiState,
    enabled: Boolean,
    onInput: (String) -> Unit,
    onMemberSelected: (OpenDeskMemberUiState) -> Unit,
    onStaffSelected: (OpenDeskStaffUiState) -> Unit,
    onRemarkTagSelected: (OpenDeskRemarkTagUiState) -> Unit,
    onRemarkChanged: (String) -> Unit,
) {
    // Keypad mode sets both the panel height and the transparent background below, so both follow
    // rightPanelMode.
    val isKeypadMode = state.rightPanelMode == OpenDeskRightPanelMode.GuestCountKeyboard
    // Sizes are in sdp units: portrait keypad gives 600 x 460, landscape with any other mode gives
    // 540 x 520.
    val widthPortrait = 600
    val widthLandscape = 540
    val heightKeypad = 460
    val heightOthers = 520
    // The width follows the orientation reported by the current window metrics.
    val window = LocalComposeWindowMetrics.current
    Surface(
        modifier =
            Modifier
                .width(sdp(if (window.isPortrait) widthPortrait else widthLandscape))
                .height(sdp(if (isKeypadMode) heightKeypad else heightOthers)),
        shape = RoundedCornerShape(sdp(14)),
        // The guest-count keypad draws its own background, so the panel stays transparent there.
        color = if (isKeypadMode) Color.Transparent else Color(0xFFF9FAFB),
    ) {
        // Callbacks pass through unchanged, so the content decides which ones apply in each mode.
        OpenDeskRightPanelContent(
            state = state,
            enabled = enabled,
            onInput = onInput,
            onMemberSelected = onMemberSelected,
            onStaffSelected = onStaffSelected,
            onRemarkTagSelected = onRemarkTagSelected,
            onRemarkChanged = onRemarkChanged,
        )
    }
}
