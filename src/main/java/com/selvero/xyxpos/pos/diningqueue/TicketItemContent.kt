/*
 * Draws one queue ticket row for a list index, with a divider under it. It reads the ticket at
 * that index and passes the shared page state and prompt callback to DiningQueueTicketRow. It also
 * works out for each ticket whether calling and deferring are offered.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.ui.adapt.sdp

internal class TicketItemContent(
    private val items: List<DiningQueueTicket>,
    private val portrait: Boolean,
    private val state: DiningQueuePageState,
    private val activeNumbers: HashSet<String>,
    private val hasDeskForCall: Boolean,
    private val onPrompt: (DiningQueuePrompt) -> Unit,
    private val compactPortrait: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ticket = items[index]
        // Portrait rows get a scaled top gap; in landscape the padding is zero.
        Box(
            modifier = Modifier.padding(top = if (portrait) sdp(12) else 0.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null config or an empty groups list both make hasDeferGroup false.
            DiningQueueTicketRow(
                ticket = ticket,
                state = state,
                // Calling needs a desk to call to, and the number must not be waiting elsewhere.
                allowCall = hasDeskForCall && !activeNumbers.contains(ticket.number),
                hasDeferGroup = state.config?.groups?.isNotEmpty() == true,
                onPrompt = onPrompt,
                compact = compactPortrait,
            )
        }
        // Drawn after every row, including the last, so each ticket has a line under it.
        HorizontalDivider(thickness = sdp(1), color = queueBorder)
    }
}
