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

/**
 * Draws the ticket at items[index] followed by a divider.
 */
internal class TicketItemContent(
    private val items: List<DiningQueueTicket>,
    private val portrait: Boolean,
    private val state: DiningQueuePageState,
    private val activeNumbers: HashSet<Int>,
    private val hasDeskForCall: Boolean,
    private val onPrompt: (DiningQueueTicket) -> Unit,
    private val compactPortrait: Boolean,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val ticket = items[index]
        // Only portrait rows get a top gap; landscape rows start flush.
        Box(
            modifier = Modifier.padding(top = if (portrait) sdp(12) else 0.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A ticket can be called only while its number is absent from activeNumbers.
            DiningQueueTicketRow(
                ticket = ticket,
                state = state,
                allowCall = !activeNumbers.contains(ticket.number),
                hasDeskForCall = hasDeskForCall,
                onPrompt = onPrompt,
                compact = compactPortrait,
            )
        }
        // The divider follows every row, the last one included.
        HorizontalDivider(thickness = sdp(1), color = queueBorder)
    }
}
