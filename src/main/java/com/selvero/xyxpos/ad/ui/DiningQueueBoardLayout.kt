package com.selvero.xyxpos.ad.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.selvero.xyxpos.core.diningqueue.DiningQueueBoardGroup
import com.selvero.xyxpos.core.ui.adapt.ssp
import kotlinx.coroutines.delay

// Layout arithmetic of the dining queue board: how many cells fit, how the waiting numbers split
// into pages, which page shows, and how large a text may be for the space it gets.

/** Time each page of a multi-page board stays on screen. */
private const val DINING_QUEUE_PAGE_MILLIS = 5_000L

/**
 * How many dp one design sp takes on this screen with the current font scale, so dp sizes can be
 * scaled with the text.
 */
@Composable
internal fun diningQueueFontDpPerDesignSp(): Float = with(LocalDensity.current) { ssp(1).toDp().value }

/**
 * How many cells of [itemSize] fit in [available] with [gap] between them, at least one and at
 * most [maxSlots].
 */
internal fun diningQueueSlots(available: Dp, itemSize: Dp, gap: Dp, maxSlots: Int): Int {
    val slot = (itemSize + gap).value
    if (slot <= 0f) return maxSlots.coerceAtLeast(1)
    return ((available + gap).value / slot).toInt().coerceIn(1, maxSlots.coerceAtLeast(1))
}

/**
 * Splits the groups' numbers into rows of [columns] numbers, each row paired with its group's
 * index, and the rows into pages of at most [rows] entries. Rows stay in group order.
 */
internal fun diningQueueWaitingPages(
    groups: List<DiningQueueBoardGroup>,
    columns: Int,
    rows: Int,
): List<List<Pair<Int, List<String>>>> {
    val entries = groups.flatMapIndexed { groupIndex, group ->
        group.numbers.chunked(columns.coerceAtLeast(1)).map { numbers -> groupIndex to numbers }
    }
    return entries.chunked(rows.coerceAtLeast(1))
}

/**
 * Index of the page to show; with more than one page it moves to the next page every
 * [DINING_QUEUE_PAGE_MILLIS] and wraps around. A change of the page count starts from the first
 * page again.
 */
@Composable
internal fun rotatingDiningQueuePage(pageCount: Int): Int {
    var page by remember(pageCount) { mutableIntStateOf(0) }
    LaunchedEffect(pageCount) {
        if (pageCount <= 1) return@LaunchedEffect
        while (true) {
            delay(DINING_QUEUE_PAGE_MILLIS)
            page = (page + 1) % pageCount
        }
    }
    return page
}

/**
 * The design text size [designSize], reduced so that [factor] times the text size, in dp, still
 * fits in [available]. Never below one.
 */
internal fun diningQueueFit(available: Dp, designSize: Float, fontDp: Float, factor: Float): Float {
    val unit = fontDp * factor
    if (unit <= 0f) return designSize
    return minOf(designSize, available.value / unit).coerceAtLeast(1f)
}
