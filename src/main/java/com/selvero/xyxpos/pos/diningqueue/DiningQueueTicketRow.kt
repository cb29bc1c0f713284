/*
 * Renders one dining-queue ticket as a row showing its number, party, any pending recall wait, a
 * live wait counter, its issue time and phone, and its action buttons. DiningQueueTicketRow
 * derives permissions from the page state and passes them to QueueRowActions. QueueRowActions does
 * not act on tickets itself; each tap becomes a DiningQueuePrompt handed to onPrompt.
 * QueueWaitTime keeps its own clock state, which advances while the ticket is open. queueTime
 * formats timestamps in the configured zone when there is one. Orientation decides whether the
 * actions sit inside the row or below it.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.core.ui.pickup.pickupOrange
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.pos.R

import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.delay

@Composable
fun DiningQueueTicketRow(
    ticket: DiningQueueTicket,
    state: DiningQueuePageState,
    hasDeferGroup: Boolean,
    allowCall: Boolean,
    onPrompt: (DiningQueuePrompt) -> Unit,
    compact: Boolean = false
) {
    val portrait = isPortraitWindow()
    // Every action button except Details is gated on this, so a read-only or busy page greys out
    // calling, missing, requeueing and seating.
    val canAct = state.writable && !state.busy
    // Requeue is offered only when all three hold: a defer group exists, the rules define
    // deferCount, and the ticket's queueId matches a configured group id.
    val shouldOfferRequeue = hasDeferGroup && state.config?.rules?.deferCount != null &&
        state.config.groups.any { it.id == ticket.queueId }
    // A ticket with no entry in the map is treated as having no pending recall waits.
    val recallWaitCount = state.snapshot.recallWaitCounts[ticket.id] ?: 0
    // A pending recall wait blocks calling even when allowCall is true. For example, a count of 2
    // disables Call and shows the recall-wait line under the party text.
    val canCall = allowCall && recallWaitCount == 0
    val timeZoneId = state.config?.rules?.timeZone
    // Compact sizes come from sspAtLeast and regular sizes from ssp. QueueWaitTime reuses the same
    // 23/20 pair for its unit label so the labels match.
    val labelFontSize = if (compact) sspAtLeast(23, 11f) else ssp(20)
    val numberFontSize = if (compact) sspAtLeast(42, 19f) else ssp(48)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(sdp(12))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = sdp(if (portrait) 72 else 124)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sdp(20))
        ) {
            // The weights 200, 130, 232 and 580 divide the row width proportionally. In portrait
            // the 580 action column is left out, so these three columns share the full width.
            Column(
                modifier = Modifier.weight(200f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                QueueText(
                    text = ticket.number,
                    color = queueInk,
                    fontSize = numberFontSize,
                    weight = FontWeight.Medium
                )
                QueueText(
                    text = queueParty(ticket),
                    color = queueMuted,
                    fontSize = labelFontSize
                )
                if (recallWaitCount > 0) {
                    QueueText(
                        text = stringResource(R.string.queue_recall_wait, recallWaitCount),
                        color = queueMuted,
                        fontSize = labelFontSize
                    )
                }
            }
            QueueWaitTime(
                ticket = ticket,
                modifier = Modifier.weight(130f),
                compact = compact
            )
            Column(
                modifier = Modifier.weight(232f),
                verticalArrangement = Arrangement.spacedBy(sdp(10)),
                horizontalAlignment = Alignment.Start
            ) {
                QueueText(
                    text = queueTime(ticket.issuedAt, timeZoneId),
                    color = queueMuted,
                    fontSize = labelFontSize
                )
                QueueText(
                    text = ticket.phone,
                    color = queueMuted,
                    fontSize = labelFontSize
                )
            }
            // In landscape the actions become a fourth weighted column. QueueRowActions gets no
            // compact argument here, so it falls back to its default of false.
            if (!portrait) {
                QueueRowActions(
                    ticket = ticket,
                    canAct = canAct,
                    canCall = canCall,
                    canRequeue = shouldOfferRequeue,
                    onPrompt = onPrompt,
                    modifier = Modifier.weight(580f)
                )
            }
        }
        // In portrait the actions move below the row at full width and do receive the compact
        // flag.
        if (portrait) {
            QueueRowActions(
                ticket = ticket,
                canAct = canAct,
                canCall = canCall,
                canRequeue = shouldOfferRequeue,
                onPrompt = onPrompt,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = sdp(12)),
                compact = compact
            )
        }
    }
}

@Composable
private fun QueueWaitTime(
    ticket: DiningQueueTicket,
    modifier: Modifier,
    compact: Boolean
) {
    val closeAt = ticket.closedAt
    // The state is keyed on ticket id and closedAt, so it is recreated when the row shows another
    // ticket or the ticket closes. A closed ticket starts at closedAt, which freezes the counter
    // at its total wait.
    val now = remember(ticket.id, closeAt) {
        mutableLongStateOf(closeAt ?: System.currentTimeMillis())
    }
    // Open tickets refresh their wait time every 30 seconds.
    if (closeAt == null) {
        // The loop has no exit of its own; it ends only when the effect is cancelled. Keying on
        // ticket.id keeps a recomposition from restarting the 30-second cadence.
        CoreLaunchedEffect(ticket.id) {
            while (true) {
                delay(30_000)
                now.longValue = System.currentTimeMillis()
            }
        }
    }
    // The elapsed milliseconds are floored to whole minutes, and a timestamp earlier than issuedAt
    // shows 0. For example, issuedAt 10:00:00 and now 10:07:45 give 465000 ms, and 465000 / 60000
    // gives 7.
    val waitMinutes = ((now.longValue - ticket.issuedAt).coerceAtLeast(0L) / 60_000).toInt()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        QueueText(
            text = waitMinutes.toString(),
            color = pickupOrange,
            fontSize = if (compact) sspAtLeast(36, 15f) else ssp(36),
            weight = FontWeight.Medium
        )
        QueueText(
            text = stringResource(R.string.queue_minutes),
            color = queueMuted,
            fontSize = if (compact) sspAtLeast(23, 11f) else ssp(20)
        )
    }
}

@Composable
private fun QueueRowActions(
    ticket: DiningQueueTicket,
    canAct: Boolean,
    canCall: Boolean,
    canRequeue: Boolean,
    onPrompt: (DiningQueuePrompt) -> Unit,
    modifier: Modifier,
    compact: Boolean = false
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(if (compact) sdpAtLeast(16, 6f) else sdpAtLeast(20, 8f))
    ) {
        // Waiting is checked first, then missed, and anything else is drawn as seated.
        if (ticket.isWaiting) {
            // The label shows the call count once the ticket has been called at least once, and
            // the style moves from OUTLINE to SOFT. For example, calls = 2 shows the counted
            // label, while calls = 0 shows the plain Call text.
            DiningQueueButton(
                text = if (ticket.calls == 0) stringResource(R.string.queue_call) else stringResource(R.string.queue_call_count, ticket.calls),
                onClick = { onPrompt(DiningQueuePrompt.TicketAction(ticket, DiningQueueAction.CALL)) },
                modifier = Modifier.weight(1f).fillMaxRowHeight(),
                style = if (ticket.calls == 0) PickupButtonStyle.OUTLINE else PickupButtonStyle.SOFT,
                enabled = canAct && canCall,
                compact = compact
            )
            DiningQueueButton(
                text = stringResource(R.string.queue_miss),
                onClick = { onPrompt(DiningQueuePrompt.TicketAction(ticket, DiningQueueAction.MISS)) },
                modifier = Modifier.weight(1f).fillMaxRowHeight(),
                style = PickupButtonStyle.NEUTRAL,
                enabled = canAct,
                compact = compact
            )
        } else if (ticket.isMissed) {
            QueueText(
                text = stringResource(R.string.queue_missed),
                modifier = Modifier.weight(1f),
                color = queueDanger,
                fontSize = ssp(22),
                weight = FontWeight.Medium
            )
            // Even for a missed ticket, Requeue appears only when the ticket's queue qualified in
            // shouldOfferRequeue.
            if (canRequeue) {
                DiningQueueButton(
                    text = stringResource(R.string.queue_requeue),
                    onClick = { onPrompt(DiningQueuePrompt.TicketAction(ticket, DiningQueueAction.REQUEUE)) },
                    modifier = Modifier.weight(1f).fillMaxRowHeight(),
                    enabled = canAct,
                    compact = compact
                )
            }
        } else {
            QueueText(
                text = stringResource(R.string.queue_seated),
                modifier = Modifier.weight(1f),
                color = queueSuccess,
                fontSize = ssp(22),
                weight = FontWeight.Medium
            )
            // A null or blank desk name is shown as an em dash, so the seated layout keeps its
            // second cell.
            val deskName = ticket.deskName.orEmpty()
            QueueText(
                text = deskName.ifBlank { "\u2014" },
                modifier = Modifier.weight(1f),
                color = queueInk,
                fontSize = ssp(22)
            )
        }
        // This second branch is independent of the status text above. Waiting and missed tickets
        // get Seat, which is gated by canAct. Other tickets get Details, which has no enabled
        // flag, so it stays tappable on a busy or read-only page.
        if (ticket.isWaiting || ticket.isMissed) {
            DiningQueueButton(
                text = stringResource(R.string.queue_seat),
                onClick = { onPrompt(DiningQueuePrompt.Seat(ticket)) },
                style = PickupButtonStyle.PRIMARY,
                modifier = Modifier.weight(1f).fillMaxRowHeight(),
                enabled = canAct,
                compact = compact
            )
        } else {
            DiningQueueButton(
                text = stringResource(R.string.queue_details),
                onClick = { onPrompt(DiningQueuePrompt.Details(ticket)) },
                style = PickupButtonStyle.NEUTRAL,
                modifier = Modifier.weight(1f),
                compact = compact
            )
        }
    }
}

/**
 * The formatted string is cached per millis, zone and pattern, so recomposition does not reformat
 * the same timestamp.
 */
@Composable
fun queueTime(
    millis: Long,
    timeZoneId: String?,
    pattern: String = "HH:mm"
): String = remember(millis, timeZoneId, pattern) {
    // A null or blank zone id falls back to CoreDateTimeFormatter.format without an explicit zone.
    if (timeZoneId.isNullOrBlank()) {
        CoreDateTimeFormatter.format(Date(millis), pattern)
    } else {
        // TimeZone.getTimeZone returns GMT for an id it does not recognise, so a bad configured
        // zone prints GMT times instead of failing.
        CoreDateTimeFormatter.formatInTimeZone(Date(millis), pattern, TimeZone.getTimeZone(timeZoneId))
    }
}
