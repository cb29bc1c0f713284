/*
 * Renders one dining-queue ticket as a modal dialog in two modes chosen by `issued`. When `issued`
 * is null it shows the ticket's details and any assigned desk; when `issued` is present it
 * confirms the taken ticket with its ahead count and estimated wait. The header, the big ticket
 * number, the status box and the detail rows all read from `ticket`. The bottom buttons only call
 * back through `onDismiss` and `onReprint`, so dismissing or reprinting is left to the caller.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.R as CR
import com.selvero.xyxpos.core.diningqueue.DiningQueueIssued
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.pickup.PickupDialogHost
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.core.ui.pickup.pickupOrange
import com.selvero.xyxpos.pos.R
import kotlin.math.max

@Composable
fun DiningQueueTicketDialog(
    ticket: DiningQueueTicket,
    issued: DiningQueueIssued?,
    timeZoneId: String?,
    onDismiss: () -> Unit,
    onReprint: (() -> Unit)?,
) {
    val isPortrait = isPortraitWindow()
    val scale = currentComposeAutoSize().scaleFactor
    // Lowers the top padding by the 24dp that sits above the header row, but keeps at least
    // 4.sdp(). For example, if 52.sdp() resolves to 52dp the inset is 28dp; on a very small scale
    // the 4.sdp() floor is used instead.
    val topInset = (52.sdp() - 24.dp).coerceAtLeast(4.sdp())
    // True only in details mode with a non-blank desk name, which is exactly when the else branch
    // below yields a desk line. It switches the status box to the tile background and success
    // colour.
    val hasAssignedDesk = issued == null && !ticket.deskName.isNullOrBlank()
    // In issued mode the line shows the ahead count, and in details mode the assigned desk. A null
    // result in either mode hides the status box entirely.
    val statusLine = if (issued != null) {
        ticket.issuedAheadForDisplay()?.let { ahead -> stringResource(R.string.queue_ahead, ahead) }
    } else {
        ticket.deskName?.takeIf { it.isNotBlank() }?.let { deskName ->
            stringResource(R.string.queue_assigned_desk, deskName)
        }
    }
    PickupDialogHost(onDismiss = onDismiss) {
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                widthDp = if (isPortrait) 1320f else 660f,
                maxHeightDp = max(if (isPortrait) 1200f else 800f, 325f / scale),
                cornerRadiusDp = 26.4f,
                scrimColor = Color(0x50191919),
                background = DialogBackground.ColorBackground(color = Color.White),
            ),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 40.sdp(), top = topInset, end = 40.sdp(), bottom = 32.sdp())
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // A fixed-width spacer on the left offsets the close button on the right, so
                    // the weighted title stays roughly centred across the dialog.
                    Spacer(Modifier.width(40.sdpAtLeast(48f)))
                    QueueText(
                        stringResource(if (issued == null) R.string.queue_details else R.string.queue_taken),
                        Modifier.weight(1f),
                        if (issued == null) queueInk else queueSuccess,
                        24.sspAtLeast(10f),
                        weight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    )
                    CoreDialogCloseButton(
                        onDismiss,
                        backgroundColor = Color.Transparent,
                        contentColor = Color(0xFF4A4C4E),
                        size = 40.dp,
                        iconSize = 40.dp,
                    )
                }

                // Weight 1f lets this column fill the height left between the header row and the
                // button row. Because it scrolls vertically, long content scrolls here while the
                // buttons stay pinned at the bottom.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.sdp()),
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        QueueText(
                            ticket.number,
                            color = pickupOrange,
                            fontSize = 72.sspAtLeast(25f),
                            weight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                        )
                        QueueText(
                            queueParty(ticket),
                            color = queueMuted,
                            fontSize = 22.sspAtLeast(9f),
                            textAlign = TextAlign.Center,
                        )
                    }

                    if (statusLine != null) {
                        // The minimum height of 72.sdp() keeps the status box the same height
                        // whether its text is the ahead count or a short desk name.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 72.sdp())
                                .background(if (hasAssignedDesk) queueTile else queueSoft, RoundedCornerShape(12.sdp()))
                                .padding(horizontal = 12.sdp(), vertical = 8.sdp()),
                            contentAlignment = Alignment.Center,
                        ) {
                            QueueText(
                                statusLine,
                                color = if (hasAssignedDesk) queueSuccess else pickupOrange,
                                fontSize = 30.sspAtLeast(11f),
                                weight = FontWeight.Medium,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }

                    // Shown only in issued mode, and only when the issued result carries a
                    // non-null estimate.
                    issued?.estimatedMinutes?.let { minutes ->
                        QueueText(stringResource(R.string.queue_estimated, minutes), color = queueMuted, fontSize = 22.sspAtLeast(9f))
                    }

                    HorizontalDivider(thickness = 1.sdp(), color = queueBorder)
                    Column(
                        verticalArrangement = Arrangement.spacedBy(13.sdp()),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The guest count goes through a core string resource so the count wording
                        // matches the one used elsewhere in the core module.
                        QueueDetailLine(R.string.queue_guests, stringResource(CR.string.core_customer_display_guests_count, ticket.guests.toString()))
                        // A blank phone number shows as a dash, so the row never appears empty.
                        QueueDetailLine(R.string.queue_phone, ticket.phone.ifBlank { "—" })
                        // The issue time is formatted for the caller's `timeZoneId` as month/day
                        // hour:minute.
                        QueueDetailLine(R.string.queue_time, queueTime(ticket.issuedAt, timeZoneId, "MM/dd HH:mm"))
                        QueueDetailLine(R.string.queue_source, stringResource(if (ticket.selfService) R.string.queue_self_service else R.string.queue_walk_in))
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 16.sdp()),
                    horizontalArrangement = Arrangement.spacedBy(20.sdp()),
                    verticalAlignment = Alignment.Top,
                ) {
                    val done = stringResource(CR.string.core_common_done)
                    // In details mode with a reprint callback, Done is the secondary button and
                    // "reprint ticket" is the primary one. In every other case an optional
                    // "reprint receipt" button sits left of a primary Done. Each button is
                    // weighted 1f, so with no `onReprint` the single Done button spans the full
                    // row.
                    if (issued == null && onReprint != null) {
                        DiningQueueButton(done, onDismiss, Modifier.weight(1f), height = 84f)
                        DiningQueueButton(
                            stringResource(R.string.queue_reprint_ticket),
                            onReprint,
                            Modifier.weight(1f),
                            style = PickupButtonStyle.PRIMARY,
                            height = 84f,
                        )
                    } else {
                        if (onReprint != null) {
                            DiningQueueButton(stringResource(R.string.pos_ui_reprint_receipt), onReprint, Modifier.weight(1f), height = 84f)
                        }
                        DiningQueueButton(
                            done,
                            onDismiss,
                            Modifier.weight(1f),
                            style = PickupButtonStyle.PRIMARY,
                            height = 84f,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out one label/value row. After the 24.sdp() gap, the width is split 150:406 between label
 * and value. For example, 556 units of remaining width give 150 to the label and 406 to the value.
 * Top alignment keeps a wrapped value aligned with its label.
 */
@Composable
private fun QueueDetailLine(labelRes: Int, value: String) = Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(24.sdp()),
    verticalAlignment = Alignment.Top,
) {
    QueueText(
        stringResource(labelRes),
        Modifier.weight(150f).heightIn(min = 36.sdp()),
        color = queueMuted,
        fontSize = 22.sspAtLeast(9f),
    )
    QueueText(
        value,
        Modifier.weight(406f).heightIn(min = 36.sdp()),
        fontSize = 22.sspAtLeast(9f),
    )
}
