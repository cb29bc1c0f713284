/*
 * Shows menu entries in a three-column lazy grid whose cards can be reordered by long-press drag,
 * and reports when the grid first reaches the screen. Each drag move hands a swapped copy of the
 * current list to onReordered. On release, the list captured at drag start is compared with the
 * current entries to decide whether onCommit runs, so a change only counts once the caller has
 * passed the new list back as entries. MenuEntryContentEffects waits for measured items and a
 * drawn frame before calling onFirstDraw, and loads the card style and icon stores whose flows the
 * grid collects.
 */
package com.selvero.xyxpos.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.first

import com.selvero.xyxpos.core.base.awaitNextDraw
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.card.AppMenuCardStyleStore
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.reorder.ReorderableItem
import com.selvero.xyxpos.core.ui.reorder.rememberReorderableLazyGridState
import com.selvero.xyxpos.pos.bean.menu.MenuEntryUiState

/**
 * With three fixed columns, seven entries fill rows of 3, 3 and 1.
 */
@Composable
internal fun MenuEntryGrid(
    entries: List<MenuEntryUiState>,
    modifier: Modifier,
    onEntryClick: (MenuEntryUiState) -> Unit,
    onDragStarted: () -> Unit,
    onReordered: (List<MenuEntryUiState>) -> Unit,
    onCommit: () -> Unit,
    onFirstDraw: () -> Unit,
) {
    val gridState = rememberLazyGridState()
    val haptics = LocalHapticFeedback.current
    val style by AppMenuCardStyleStore.style.collectAsStateWithLifecycle()
    val staticIcons by MenuStaticIconStore.icons.collectAsStateWithLifecycle()
    // True once at least one visible grid item has a non-empty measured size.
    val isLaidOut: () -> Boolean = remember(gridState) {
        {
            gridState.layoutInfo.visibleItemsInfo.any { item ->
                item.size.width > 0 && item.size.height > 0
            }
        }
    }
    // The effects get only whether entries exist, not the list, so reordering alone does not
    // change their inputs.
    MenuEntryContentEffects(
        hasEntries = entries.isNotEmpty(),
        onFirstDraw = onFirstDraw,
        isLaidOut = isLaidOut,
    )
    // Holds the entries as they were when the current drag began, and null when no drag is active.
    var entriesAtDragStart by remember { mutableStateOf<List<MenuEntryUiState>?>(null) }
    // These callbacks are captured once inside remembered lambdas, so reading through updated
    // state gives them the newest list and handlers rather than those of the first composition.
    val entriesSnapshot by rememberUpdatedState(entries)
    val commitReorder by rememberUpdatedState(onCommit)
    val startDragging by rememberUpdatedState(onDragStarted)
    // Each move swaps the two keyed entries in the latest list and reports the result. A further
    // move only builds on it if the caller recomposes with that list.
    val menuReorderState = rememberReorderableLazyGridState(
        lazyGridState = gridState,
        onMove = { movedFrom, movedTo ->
            onReordered(
                swapMenuEntries(
                    entriesSnapshot,
                    movedFrom.key,
                    movedTo.key,
                ),
            )
        },
    )

    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier.testTag("menu-entry-grid"),
        state = gridState,
        contentPadding = PaddingValues(vertical = 24.sdp()),
        verticalArrangement = Arrangement.spacedBy(32.sdp()),
        horizontalArrangement = Arrangement.spacedBy(20.sdp()),
    ) {
        // The action name is the item key for both the lazy grid and ReorderableItem, so it must
        // be unique per entry or items and drag targets would mismatch.
        items(
            items = entries,
            key = { entry -> entry.action.name },
            contentType = { "menu" },
        ) { entry ->
            ReorderableItem(
                state = menuReorderState,
                key = entry.action.name,
                modifier = Modifier.fillMaxSize(),
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    MenuEntryCardContent(
                        state = entry,
                        style = style,
                        onClick = { onEntryClick(entry) },
                        modifier = Modifier
                            .testTag("menu-entry-${entry.action.name}")
                            .longPressDraggableHandle(
                                onDragStarted = {
                                    entriesAtDragStart = entriesSnapshot
                                    startDragging()
                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                },
                                onDragStopped = {
                                    val entriesBeforeDrag = entriesAtDragStart
                                    entriesAtDragStart = null
                                    // Only commit when the drag actually changed the order.
                                    if (entriesBeforeDrag != null && entriesBeforeDrag != entriesSnapshot) {
                                        // Example: dragging a card away and back to its starting
                                        // slot leaves the list equal to the saved one, so nothing
                                        // is committed.
                                        commitReorder()
                                    }
                                },
                            ),
                        bitmaps = staticIcons,
                    )
                }
            }
        }
    }
}

/**
 * Runs three independent effects, each of which does nothing in preview mode.
 */
@Composable
internal fun MenuEntryContentEffects(
    hasEntries: Boolean,
    onFirstDraw: () -> Unit,
    isLaidOut: () -> Boolean,
) {
    val appContext = LocalContext.current
    val inPreview = LocalInspectionMode.current
    val view = LocalView.current
    val currentFirstDraw by rememberUpdatedState(onFirstDraw)
    val currentIsLaidOut by rememberUpdatedState(isLaidOut)

    CoreLaunchedEffect(view, hasEntries, inPreview) {
        if (inPreview || !hasEntries) return@CoreLaunchedEffect

        // Wait for the grid to lay out its items, then for the next frame to be drawn.
        snapshotFlow { currentIsLaidOut() }
            .first { it }
        // Laid-out items are not yet on screen, so this also waits for a drawn frame before
        // reporting first draw.
        view.awaitNextDraw()
        currentFirstDraw()
    }
    CoreLaunchedEffect(appContext, inPreview) {
        // Fills the style store that MenuEntryGrid collects for its cards.
        if (!inPreview) AppMenuCardStyleStore.load(appContext)
    }
    CoreLaunchedEffect(appContext, inPreview, hasEntries) {
        // Icons are only preloaded once there are entries to show them.
        if (!inPreview && hasEntries) {
            MenuStaticIconStore.preload(appContext)
        }
    }
}
