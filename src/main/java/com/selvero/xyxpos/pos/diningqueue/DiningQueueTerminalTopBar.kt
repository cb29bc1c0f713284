/*
 * Draws the header row of the dining queue terminal, which has two layouts chosen by staffMode. In
 * staff mode the row shows the self-service title next to a staff-mode hold area, which calls
 * onStaffModeRequest. Otherwise it shows the queue title followed by three square tiles for voice,
 * display and settings. Each tile only forwards its click to the matching callback and keeps no
 * state of its own.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.pos.R

/**
 * Side length of each action tile, passed to sdpAtLeast together with 44f.
 */
private const val QueueTerminalActionSizeDp = 94f

@Composable
internal fun DiningQueueTerminalTopBar(
    staffMode: Boolean,
    voiceIconRes: Int,
    displayIconRes: Int,
    onVoice: () -> Unit,
    onDisplay: () -> Unit,
    onStaffModeRequest: () -> Unit,
    onSettings: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(sdpAtLeast(12, 4f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With staffMode the title and hold area split the leftover width 5:3. Without it the
        // weight of 1f lets the title take all the width the three fixed-size tiles leave.
        QueueText(
            text = stringResource(if (staffMode) R.string.queue_self_service else R.string.queue_title),
            modifier = Modifier
                .weight(if (staffMode) 5f else 1f)
                .padding(start = sdpAtLeast(8, 4f)),
            color = queueInk,
            fontSize = sspAtLeast(42, 17f),
            weight = FontWeight.SemiBold,
        )
        if (staffMode) {
            DiningQueueStaffModeHoldArea(
                onRequestStaffMode = onStaffModeRequest,
                modifier = Modifier.weight(3f),
            )
        } else {
            // Voice and display keep the default Color.Unspecified tint, so their drawables show
            // their own colors. Only the settings tile is tinted queueInk.
            QueueTerminalIcon(voiceIconRes, stringResource(R.string.queue_voice), onVoice)
            QueueTerminalIcon(displayIconRes, stringResource(com.selvero.xyxpos.core.R.string.dining_queue_screen_settings), onDisplay)
            QueueTerminalIcon(
                iconRes = com.selvero.xyxpos.core.R.drawable.core_login_settings,
                contentDescription = stringResource(com.selvero.xyxpos.corebase.R.string.core_base_settings),
                onClick = onSettings,
                tint = queueInk,
            )
        }
    }
}

@Composable
private fun QueueTerminalIcon(
    iconRes: Int,
    contentDescription: String,
    onClick: () -> Unit,
    tint: Color = Color.Unspecified,
) {
    // Clip comes before background and clickable, so both the fill and the click ripple follow the
    // control shape. Moving clip after them would draw a square tile.
    Box(
        modifier = Modifier
            .size(sdpAtLeast(QueueTerminalActionSizeDp, 44f))
            .clip(diningQueueControlShape(rounded = true))
            .background(queueTile)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is sized smaller than its tile and centered by contentAlignment.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(sdpAtLeast(43, 18f)),
            tint = tint,
        )
    }
}
