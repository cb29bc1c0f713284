/*
 * Renders the dining-queue work panel, a white rounded column listing either waiting or history
 * tickets from DiningQueuePageState together with group filter tabs, a status and retry row,
 * available desk cards and column labels. DiningQueueWorkArea derives the ticket lists and counts
 * once per input through remember and builds the header and filter lambdas. It then places them
 * either pinned above a LazyColumn in compact mode or as scrolling items inside it. User actions
 * leave only through the callbacks, with onQueue receiving a group id or null to clear the filter.
 * QueueAvailableDesks, QueueFilter and QueueColumnLabels are stateless helpers driven entirely by
 * their arguments.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.diningqueue.DiningQueueTextStyle
import com.selvero.xyxpos.core.ui.pickup.PickupOrange
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.R

/**
 * Holds no state of its own, so every value shown comes from state and the layout flags, and the
 * modifier has no default and must give the panel its size. compact moves the header and filters
 * out of the list, while portrait, read from the window, picks row and desk placement
 * independently of compact.
 */
@Composable
fun DiningQueueWorkArea(
    state: DiningQueuePageState,
    onQueue: (Long?) -> Unit,
    onPrompt: (DiningQueuePrompt) -> Unit,
    onSelfService: () -> Unit,
    onStart: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier,
    compact: Boolean = false,
) {
    // Every derived value below keys on this list, so switching state.history recomputes counts
    // and the visible tickets.
    val tickets = if (state.history) state.snapshot.history else state.snapshot.waiting
    // Counts are taken over the unfiltered list so the tab badges do not change when a filter is
    // picked. For example, queue ids [1, 1, 2] give {1: 2, 2: 1}.
    val counts = remember(tickets) { tickets.groupingBy { it.queueId }.eachCount() }
    // state.queueId is a remember key because the lambda reads it, and a null id keeps every
    // ticket.
    val visibleTickets = remember(tickets, state.queueId) {
        tickets.filter { state.queueId == null || it.queueId == state.queueId }
    }
    // Always built from the waiting list, even in history mode, so a history row can be checked
    // against numbers still waiting. A HashSet gives each row a constant-time lookup.
    val activeNumbers = remember(state.snapshot.waiting) {
        state.snapshot.waiting.mapTo(HashSet()) { it.number }
    }
    // Without a config there are no group tabs and rows get hasDeferGroup = false.
    val groups = state.config?.groups ?: emptyList()
    val availableDesks = state.configuredAvailableDesks
    // Calling a ticket needs the desk list, so an empty desk list disables calling on every row.
    val configReady = state.desks.isNotEmpty()
    val portrait = isPortraitWindow()
    // Portrait uses the smaller first argument and compact the smaller second argument, and the
    // same pattern holds for the sizes below.
    val horizontalPadding = sdpAtLeast(if (portrait) 28 else 50, if (compact) 10f else 12f)
    val cardWidth = if (portrait) sdpAtLeast(224, 74f) else sdp(183.66f)
    val filterWidth = if (portrait) sdpAtLeast(264, 88f) else cardWidth
    val gap = if (compact) sdpAtLeast(18, 6f) else sdpAtLeast(20, 8f)
    // Defined once as a lambda and invoked from exactly one of two places, the pinned column or
    // the "manage" list item, depending on compact.
    val manageHeader: @Composable () -> Unit = {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = sdp(if (portrait) 12 else 20)),
            horizontalArrangement = Arrangement.spacedBy(sdpAtLeast(20, 8f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This row takes weight 1f so the management menu on the right keeps its natural
            // width, and the texts inside use fill = false weights so they shrink before
            // overflowing.
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(sdp(if (portrait) 20 else 112)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the filtered count, while the "all" tab below shows the unfiltered
                // tickets.size.
                QueueText(
                    stringResource(
                        if (state.history) R.string.queue_history_count else R.string.queue_waiting_count,
                        visibleTickets.size,
                    ),
                    color = queueInk,
                    fontSize = sspAtLeast(24, 11f),
                    weight = FontWeight.Medium,
                    modifier = Modifier.weight(1f, false),
                )
                // The reset notice only makes sense for upcoming numbers, so it is hidden in
                // history mode. The literal 0 fills the format argument.
                if (!state.history && state.snapshot.nextIssueStartsFromZero) {
                    QueueText(
                        stringResource(R.string.queue_reset_next_number, 0),
                        color = queueMuted,
                        fontSize = sspAtLeast(22, 12f),
                        lineHeight = sspAtLeast(33, 16f),
                        modifier = Modifier.weight(2f, false),
                    )
                }
            }
            DiningQueueManagementMenu(state, onPrompt, onSelfService, onStart, compact)
        }
    }
    // The "all" tab comes first and then one tab per group, with group ids as keys, so duplicate
    // group ids would break the LazyRow key rule.
    val queueFilters: @Composable () -> Unit = {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(gap)) {
            item("all") {
                QueueFilter(
                    stringResource(R.string.queue_all),
                    stringResource(R.string.queue_parties, tickets.size),
                    state.queueId == null,
                    filterWidth,
                    compact,
                ) { onQueue(null) }
            }
            // Clicking the selected tab sends null and returns to all tickets, while any other tab
            // sends its id. A group with no tickets shows 0.
            items(groups, key = { it.id }) { queue ->
                val selected = state.queueId == queue.id
                QueueFilter(
                    queue.name,
                    stringResource(R.string.queue_count, counts[queue.id] ?: 0),
                    selected,
                    filterWidth,
                    compact,
                    if (selected) {
                        { onQueue(null) }
                    } else {
                        { onQueue(queue.id) }
                    },
                )
            }
        }
    }
    // Also reused for the clip below, so the background is rounded by clipping first and painting
    // after.
    val cornerRadius = if (compact) sdpAtLeast(30, 12f) else sdp(10)

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // In compact mode the header and filters stay pinned above the scrolling list.
        if (compact) {
            // The bottom padding here is why the list's top content padding is zero in compact
            // mode.
            Column(
                Modifier.padding(
                    start = horizontalPadding,
                    top = sdpAtLeast(14, 5f),
                    end = horizontalPadding,
                    bottom = sdpAtLeast(12, 4f),
                )
            ) {
                manageHeader()
                queueFilters()
            }
        }
        // In the non-compact layout the list fills the remaining height, while fill = false in
        // compact lets it be shorter than its share.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, !compact),
            contentPadding = PaddingValues(
                horizontalPadding,
                if (compact) 0.dp else sdpAtLeast(if (portrait) 16 else 32, 8f),
                horizontalPadding,
                sdpAtLeast(if (portrait) 16 else 12, 8f)
            )
        ) {
            // In the non-compact layout the header scrolls away with the tickets.
            if (!compact) item("manage") {
                manageHeader()
            }
            // Appears when a refresh failed or the page is read-only, and the read-only message
            // wins when both apply. Retry is offered in both cases and only calls onRetry.
            if (state.refreshFailed || !state.writable) item("status") {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = sdp(20)),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    QueueText(
                        stringResource(if (!state.writable) R.string.queue_use_main_pos else R.string.queue_config_failed),
                        color = queueMuted,
                        fontSize = sspAtLeast(20, 12f),
                        modifier = Modifier.weight(1f),
                    )
                    DiningQueueButton(
                        stringResource(CoreR.string.core_common_retry),
                        onRetry,
                        Modifier.widthIn(min = sdpAtLeast(124, 84f)),
                        compact = compact,
                    )
                }
            }
            if (!compact) item("filters") {
                queueFilters()
            }
            // In landscape the desks sit above the tickets, in portrait below them (see the later
            // "desks" item), and they are hidden in history mode. Both use the key "desks", but
            // only one is ever added.
            if (!state.history && !portrait) {
                item("desks") {
                    QueueAvailableDesks(availableDesks, cardWidth, gap)
                }
            }

            // The illustration appears only in waiting landscape mode and the hint only in waiting
            // mode, so history shows just the no-history text.
            if (visibleTickets.isEmpty()) item("empty") {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = sdp(if (portrait) 14 else 32)),
                    verticalArrangement = Arrangement.spacedBy(sdp(20)),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (!state.history && !portrait)
                        QueueIllustration(
                            R.drawable.queue_empty,
                            360f,
                            240f
                        )
                    QueueText(
                        stringResource(if (state.history) R.string.queue_no_history else R.string.queue_empty),
                        color = queueInk,
                        fontSize = sspAtLeast(27, 16f),
                        textAlign = TextAlign.Center
                    )
                    if (!state.history) QueueText(
                        stringResource(R.string.queue_empty_hint),
                        color = queueMuted,
                        fontSize = sspAtLeast(21, 12f),
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                // Labels are skipped in portrait because those rows use the compact card layout.
                // The gap above is 30 in history mode and 18 otherwise.
                if (!portrait) item("columns") {
                    QueueColumnLabels(sdp(if (state.history) 30 else 18))
                }

                // Keyed by ticket id so row state follows the ticket when the list reorders, and
                // ids must be unique. allowCall traces as follows: waiting mode depends only on
                // configReady, and in history mode a ticket numbered 12 is blocked while 12 is
                // still in the waiting list.
                items(
                    visibleTickets,
                    key = { it.id },
                    contentType = { "ticket" }) { ticket ->
                    // A number still waiting elsewhere cannot be called again, and calling needs
                    // the desk list; portrait rows use the compact card layout.
                    DiningQueueTicketRow(
                        ticket = ticket,
                        state = state,
                        hasDeferGroup = groups.isNotEmpty(),
                        allowCall = configReady && (!state.history || !activeNumbers.contains(ticket.number)),
                        onPrompt = onPrompt,
                        compact = portrait,
                    )
                }
            }
            // Portrait places the desks after the tickets and passes compact, which changes the
            // top padding and the desk name size.
            if (!state.history && portrait) {
                item("desks") {
                    QueueAvailableDesks(availableDesks, cardWidth, gap, compact)
                }
            }
        }
    }
}

/**
 * Always shows the heading with the desk count, and the card row is added only when the list is
 * non-empty, so zero desks show "0" and nothing below.
 */
@Composable
private fun QueueAvailableDesks(
    availableDesks: List<DiningQueueDesk>,
    cardWidth: Dp,
    gap: Dp,
    compact: Boolean = false,
) {
    Column(
        Modifier.padding(top = if (compact) sdpAtLeast(14, 5f) else sdp(22)),
        verticalArrangement = Arrangement.spacedBy(sdp(11)),
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            QueueText(
                stringResource(R.string.queue_available),
                color = queueInk,
                fontSize = sspAtLeast(22, 10f),
                weight = FontWeight.Medium
            )
            QueueText(
                stringResource(R.string.queue_empty_desks, availableDesks.size),
                color = queueMuted,
                fontSize = sspAtLeast(20, 9f)
            )
        }
        if (availableDesks.isNotEmpty()) {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(gap)
            ) {
                // Cards have the fixed cardWidth passed by the caller and are keyed by desk id,
                // which must be unique. Long names are cut with an ellipsis, while area names are
                // held to one line.
                items(availableDesks, key = { it.id }) { desk ->
                    Column(
                        Modifier
                            .width(cardWidth)
                            .clip(RoundedCornerShape(sdp(10)))
                            .background(Color.White)
                            .padding(sdpAtLeast(12, 4f)),
                        verticalArrangement = Arrangement.spacedBy(sdpAtLeast(5, 3f)),
                        horizontalAlignment = Alignment.CenterHorizontally
                    )
                    {
                        QueueText(
                            desk.name,
                            color = queueInk,
                            fontSize = sspAtLeast(if (compact) 18 else 22, 9f),
                            weight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        QueueText(
                            desk.areaName,
                            color = queueMuted,
                            fontSize = sspAtLeast(18, 8f),
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

/**
 * A fixed-width tab whose height grows with text size. selectable with Role.Tab exposes the
 * selected state to accessibility services, and LocalDensity is in scope so the sp size can be
 * turned into dp.
 */
@Composable
internal fun QueueFilter(
    title: String,
    subtitle: String,
    selected: Boolean,
    width: Dp,
    compact: Boolean,
    onClick: () -> Unit,
) = with(LocalDensity.current) {
    val subtitleSize = sspAtLeast(20, 9f)
    // Tall enough for three lines of the subtitle text, but never below the base height.
    val filterHeight = maxOf(sdp(82), (subtitleSize * 3f).toDp() + sdp(16))
    val cornerRadius = if (compact) sdpAtLeast(16, 8f) else sdp(41)
    Column(
        modifier = Modifier
            .width(width)
            .height(filterHeight)
            .clip(RoundedCornerShape(cornerRadius))
            .background(if (selected) queueSoft else queueTile)
            .selectable(selected, role = Role.Tab, onClick = onClick)
            .padding(horizontal = sdp(8)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Title and subtitle share subtitleSize as their maximum font size. The title is held to
        // one ellipsized line, while the subtitle passes no line limit.
        CoreAutoSizeText(
            title,
            color = if (selected) PickupOrange else queueInk,
            maxFontSize = subtitleSize,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = DiningQueueTextStyle,
        )
        CoreAutoSizeText(
            subtitle,
            color = if (selected) PickupOrange else queueMuted,
            maxFontSize = subtitleSize,
            textAlign = TextAlign.Center,
            style = DiningQueueTextStyle,
        )
    }
}

/**
 * Weights 200, 130, 232 and 580 split the width after spacing in proportion out of 1142, so the
 * actions column gets about 51% of it. top is chosen by the caller per mode.
 */
@Composable
private fun QueueColumnLabels(top: androidx.compose.ui.unit.Dp) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = top, bottom = sdp(14)),
        horizontalArrangement = Arrangement.spacedBy(sdp(20)),
        verticalAlignment = Alignment.Top
    ) {
        QueueText(
            stringResource(R.string.queue_number_type),
            color = queueMuted,
            fontSize = ssp(20),
            modifier = Modifier.weight(200f)
        )
        QueueText(
            stringResource(R.string.queue_wait),
            color = queueMuted,
            fontSize = ssp(20),
            modifier = Modifier.weight(130f)
        )
        QueueText(
            stringResource(R.string.queue_time_phone),
            color = queueMuted,
            fontSize = ssp(20),
            modifier = Modifier.weight(232f)
        )
        QueueText(
            stringResource(R.string.queue_actions),
            color = queueMuted,
            fontSize = ssp(20),
            modifier = Modifier.weight(580f)
        )
    }
}
