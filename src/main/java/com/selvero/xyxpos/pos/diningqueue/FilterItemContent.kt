/*
 * Draws one queue filter for a list index: the group's name, a subtitle built from its people
 * range and count, and a selected mark when its id equals state.queueId.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.selvero.xyxpos.core.diningqueue.DiningQueueGroup
import com.selvero.xyxpos.pos.R

internal class FilterItemContent(
    private val items: List<DiningQueueGroup>,
    private val counts: Map<Long, Int>,
    private val state: DiningQueuePageState,
    private val filterWidth: Dp,
    private val compactPortrait: Boolean,
    private val onQueue: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val queue = items[index]
        // Ids missing from counts show a count of 0.
        val count = counts[queue.id] ?: 0
        // Tapping only passes queue.id to onQueue; this entry changes no state itself.
        QueueFilter(
            title = queue.name,
            subtitle = stringResource(R.string.queue_filter_count, queue.minPeople, queue.maxPeople, count),
            selected = state.queueId == queue.id,
            width = filterWidth,
            compact = compactPortrait,
            onClick = { onQueue(queue.id) },
        )
    }
}
