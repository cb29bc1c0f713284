/*
 * Shows a dimmed full-screen overlay with a centred white card offering three choices: switch
 * member, cancel, or log out. The dialog keeps no state. Each choice only calls the callback the
 * caller passed in, so the caller decides when the dialog goes away. SelfMemberLogoutDialog lays
 * out the card and wires the callbacks, and SelfMemberLogoutAction draws each button in a filled
 * or outlined style chosen by a flag. A preview shows the dialog inside the theme at a 430-wide
 * design.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.core.R as CoreR

@Composable
fun SelfMemberLogoutDialog(
    onLogout: () -> Unit,
    onSwitchMember: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping the dimmed backdrop calls onDismiss, the same callback used by the close control and
    // the cancel button.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x4D000000))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The card is 88% of the screen width and only as tall as its content.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .wrapContentHeight()
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(9.sdp),
            color = Color.White,
            shadowElevation = 6.sdp,
        ) {
            Column(
                modifier = Modifier.padding(16.sdp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The title row's close action reuses onDismiss, so there are three ways to
                // dismiss and all of them behave the same.
                CoreDialogTitleRow(
                    onClose = onDismiss,
                ) {
                    Text(text = stringResource(R.string.self_member_logout_title))
                }
                Spacer(modifier = Modifier.height(26.sdp))
                // Switch member spans the full width in the filled style and sits above the
                // cancel/confirm pair.
                SelfMemberLogoutAction(
                    text = stringResource(R.string.self_switch_member),
                    primary = true,
                    onClick = onSwitchMember,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(16.sdp))
                // Cancel and confirm each get weight 1f, so they split the row width equally after
                // the 11 sdp gap. Only the confirm button calls onLogout.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(11.sdp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SelfMemberLogoutAction(
                        text = stringResource(CoreR.string.core_common_cancel),
                        primary = false,
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                    )
                    SelfMemberLogoutAction(
                        text = stringResource(CoreR.string.core_common_confirm),
                        primary = true,
                        onClick = onLogout,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Draws one pill-shaped button. When primary is true it has an orange fill with white text,
 * otherwise a white fill with orange text. Both styles have a 1 sdp orange border, so the outlined
 * button still shows its edge on the white card.
 */
@Composable
private fun SelfMemberLogoutAction(
    text: String,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first so its width or weight sets the size. clip is applied
    // before background and clickable so the fill and the touch feedback stay inside the 24 sdp
    // rounded shape.
    Box(
        modifier = modifier
            .heightIn(min = 48.sdp)
            .clip(RoundedCornerShape(24.sdp))
            .background(if (primary) Color(0xFFFF5C00) else Color.White)
            .border(1.sdp, Color(0xFFFF5C00), RoundedCornerShape(24.sdp))
            .clickable(onClick = onClick)
            .padding(horizontal = 13.sdp, vertical = 8.sdp),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = if (primary) Color.White else Color(0xFFFF5C00),
            fontSize = 14.ssp,
            minFontSize = 11.ssp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * The preview size of 430 by 932 matches the 430f design width passed to the theme below.
 */
@Preview(widthDp = 430, heightDp = 932, showBackground = true)
@Composable
private fun SelfMemberLogoutDialogPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        SelfMemberLogoutDialog(
            onLogout = {},
            onSwitchMember = {},
            onDismiss = {},
        )
    }
}
