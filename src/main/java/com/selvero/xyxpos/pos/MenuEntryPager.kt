/*
 * Shows menu entries as a horizontal pager of pages holding two rows of five cards, and lets a
 * long-pressed card be dragged onto another card to swap the two. Layout callbacks fill a shared
 * MenuPagerCoordinates with the viewport and each card's position, and the pointer handler
 * hit-tests against it. While a card is held, its MenuPagerDrag sits in the drag state.
 * Composition reads that state to hide the original card, draw a floating copy, and turn off
 * swiping, and an effect turns pages while the card rests on an edge. Releasing over a different
 * entry sends the swapped list to onReordered and then calls onCommit.
 */
package com.selvero.xyxpos.pos

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.card.AppMenuCardStyleStore
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.pos.bean.menu.MenuEntryUiState
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

private const val ColumnsPerPage = 5
private const val RowsPerPage = 2
const val MenuEntriesPerPage = ColumnsPerPage * RowsPerPage

@Composable
fun MenuEntryPager(
    entries: List<MenuEntryUiState>,
    pageIndicatorPadding: Dp,
    pagePadding: Dp,
    onEntryClick: (MenuEntryUiState) -> Unit,
    onDragStarted: () -> Unit,
    onReordered: (List<MenuEntryUiState>) -> Unit,
    onCommit: () -> Unit,
    onFirstDraw: () -> Unit,
) {
    // Rounds up so a partial page still counts: 0 entries give 0 pages, 10 give 1, 11 give 2.
    val pagerState = rememberPagerState(pageCount = { (entries.size + MenuEntriesPerPage - 1) / MenuEntriesPerPage })
    // Remembered so the recorded card positions outlive recomposition; written by layout callbacks
    // and read by the gesture code.
    val coordinates = remember { MenuPagerCoordinates() }
    // Null means no card is held; setting it recomposes the grid with the floating copy and with
    // swiping off.
    var drag by remember { mutableStateOf<MenuPagerDrag?>(null) }
    // The pointerInput block restarts only when its own keys change, so it reads the list and
    // callbacks through these states to see the latest values.
    val currentEntries = rememberUpdatedState(entries)
    val startDrag = rememberUpdatedState(onDragStarted)
    val reorder = rememberUpdatedState(onReordered)
    val commitOrder = rememberUpdatedState(onCommit)
    val cardStyle by AppMenuCardStyleStore.style.collectAsStateWithLifecycle()
    val staticIcons by MenuStaticIconStore.icons.collectAsStateWithLifecycle()
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val edgeWidth = with(density) { 96.sdp().toPx() }
    // The lambda reports true once the pager has at least one visible page and a viewport with
    // non-zero width and height.
    MenuEntryContentEffects(entries.isNotEmpty(), onFirstDraw) {
        val layoutInfo = pagerState.layoutInfo
        layoutInfo.visiblePagesInfo.isNotEmpty() &&
            layoutInfo.viewportSize.width > 0 &&
            layoutInfo.viewportSize.height > 0
    }
    // Snapshot of the held card for this composition; the page-flip effect restarts whenever it or
    // its edge changes.
    val heldCard = drag
    val heldEdge = heldCard?.edge ?: 0
    // Flip pages while the held card rests on a pager edge.
    CoreLaunchedEffect(pagerState, heldCard, heldEdge) {
        if (heldCard == null || heldEdge == 0) return@CoreLaunchedEffect
        // The identity check stops the loop once the card is dropped or a new drag object replaces
        // it. Example: held on the right edge on page 1 of 3, it scrolls to page 2 after 350 ms,
        // then stops because page 3 is out of range.
        while (drag === heldCard && heldCard.edge == heldEdge) {
            val nextPage = pagerState.settledPage + heldEdge
            if (nextPage !in 0..<pagerState.pageCount) return@CoreLaunchedEffect
            delay(350)
            // Checked again after the wait, since the card may have left the edge or been dropped
            // meanwhile.
            if (drag === heldCard && heldCard.edge == heldEdge) pagerState.scrollToPage(nextPage)
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .onGloballyPositioned { coordinates.viewport = it }
                .pointerInput(pagerState, edgeWidth, rtl, haptic) {
                    awaitEachGesture {
                        // Taken even when a card has already consumed the down event, so
                        // long-presses on clickable cards still reach this handler.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Presses outside every card on the current page are ignored.
                        if (coordinates.cardAt(pagerState.currentPage, down.position) == null) return@awaitEachGesture
                        // Null when the pointer lifts or is cancelled before the long-press
                        // timeout, which leaves the press as an ordinary tap or swipe.
                        val press = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
                        val pressPage = pagerState.currentPage
                        // Hit-tests again at the long-press position because the pointer may have
                        // moved slightly; the index covers all pages, not just one.
                        val index = coordinates.cardAt(pressPage, press.position) ?: return@awaitEachGesture
                        val entry = currentEntries.value.getOrNull(index) ?: return@awaitEachGesture
                        val cardBounds = coordinates.bounds(index) ?: return@awaitEachGesture
                        val activeDrag = MenuPagerDrag(index, entry, cardBounds, press.position)
                        // The edge zone is capped at a fifth of the width: with a 1000 px viewport
                        // and 300 px edgeWidth it becomes 200 px.
                        val edge = edgeWidth.coerceAtMost(size.width / 5f)
                        // The finally block clears the held card even when the gesture is
                        // cancelled, so the floating copy never stays on screen.
                        try {
                            startDrag.value()
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            drag = activeDrag
                            val completed = drag(press.id) { change ->
                                change.consume()
                                activeDrag.position = change.position
                                val rawEdge = when {
                                    change.position.x <= edge -> -1
                                    change.position.x >= size.width - edge -> 1
                                    else -> 0
                                }
                                // Mirrored in right-to-left layouts so that -1 always means the
                                // previous page and +1 the next one.
                                activeDrag.edge = if (rtl) -rawEdge else rawEdge
                            }
                            if (completed) {
                                // The release is consumed so the card under the pointer does not
                                // also take it as a click.
                                currentEvent.changes
                                    .filter { it.changedToUp() }
                                    .forEach { it.consume() }
                                val targetPage = pagerState.currentPage
                                // The last argument is true only when the pager has moved away
                                // from the page where the press began.
                                val target = coordinates.cardAt(targetPage, activeDrag.position, targetPage != pressPage)
                                // The list is read again because it may have changed during the
                                // drag.
                                val latestEntries = currentEntries.value
                                val targetEntry = target?.let { latestEntries.getOrNull(it) }
                                // Nothing happens when the card is dropped off any card or back
                                // onto its own entry.
                                if (targetEntry != null && targetEntry.action != entry.action) {
                                    reorder.value(
                                        swapMenuEntries(
                                            latestEntries,
                                            entry.action.name,
                                            targetEntry.action.name,
                                        ),
                                    )
                                    // Called only after a swap has been reported, never for a
                                    // cancelled or empty drop.
                                    commitOrder.value()
                                }
                            }
                        } finally {
                            drag = null
                        }
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("menu-entry-grid"),
                userScrollEnabled = heldCard == null,
            ) { page ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = pagePadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    repeat(RowsPerPage) { row ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(81.25f.sdp()),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            repeat(ColumnsPerPage) { column ->
                                val index = page * MenuEntriesPerPage + row * ColumnsPerPage + column
                                val entry = entries.getOrNull(index)
                                if (entry == null) {
                                    // The weighted spacer keeps cards on a partly filled last page
                                    // the same width as on full pages.
                                    Spacer(modifier = Modifier.weight(1f))
                                } else {
                                    // Keyed by action so each card's composition follows its entry
                                    // when the order changes.
                                    key(entry.action) {
                                        Box(
                                            modifier = Modifier.weight(1f),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            // Positions are recorded by absolute index; the held
                                            // card is only made transparent, so it keeps its space
                                            // and its recorded bounds.
                                            MenuEntryCardContent(
                                                state = entry,
                                                style = cardStyle,
                                                onClick = { onEntryClick(entry) },
                                                modifier = Modifier
                                                    .testTag("menu-entry-${entry.action.name}")
                                                    .onGloballyPositioned { coordinates.cards[index] = it }
                                                    .then(if (heldCard != null && heldCard.index == index) Modifier.alpha(0f) else Modifier),
                                                bitmaps = staticIcons,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The floating copy is drawn over the pager inside the clipped box and keeps the held
            // card's width.
            if (heldCard != null) {
                MenuEntryCardContent(
                    state = heldCard.entry,
                    style = cardStyle,
                    onClick = null,
                    modifier = Modifier
                        .absoluteOffset {
                            // Subtracting grabOffset from the pointer position places the copy
                            // relative to the pointer; absoluteOffset does not mirror in
                            // right-to-left layouts, which matches the unmirrored pointer
                            // coordinates.
                            val offset = heldCard.position - heldCard.grabOffset
                            IntOffset(offset.x.roundToInt(), offset.y.roundToInt())
                        }
                        .width(with(density) { heldCard.width.toDp() }),
                    bitmaps = staticIcons,
                )
            }
        }
        // The page indicator sits below the weighted box and follows the same pager state.
        MenuPageIndicator(pagerState, pageIndicatorPadding)
    }
}
