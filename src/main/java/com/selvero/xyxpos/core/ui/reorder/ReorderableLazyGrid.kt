/*
 * Lets the user reorder items in a lazy grid by dragging. rememberReorderableLazyGridState creates
 * the state. longPressDraggableHandle feeds its gesture callbacks into start, drag and stop.
 * ReorderableItem reads draggingKey and dragOffset to raise and translate the dragged item. On
 * each drag step the state finds the visible item under the dragged item's centre, adjusts the
 * offset to that item's slot, and calls onMove, leaving the caller to reorder its own list.
 */
package com.selvero.xyxpos.core.ui.reorder

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex

/**
 * Drag-to-reorder state for a lazy grid: the dragged item follows the finger, and when its centre
 * passes over another item, [onMove] is called with both items so the caller can reorder its list.
 */
class ReorderableLazyGridState internal constructor(
    internal val gridState: LazyGridState,
    private val onMoveState: androidx.compose.runtime.State<(LazyGridItemInfo, LazyGridItemInfo) -> Unit>,
) {
    /**
     * Key of the item being dragged, or null when none is. Only start and stop change it.
     */
    internal var draggingKey by mutableStateOf<Any?>(null)
        private set
    /**
     * Pixel translation of the dragged item from its laid-out position. It builds up from drag
     * deltas and is shifted on every swap.
     */
    internal var dragOffset by mutableStateOf(Offset.Zero)
        private set

    internal fun start(key: Any) {
        draggingKey = key
        dragOffset = Offset.Zero
    }

    internal fun drag(delta: Offset) {
        // Drag deltas that arrive with no drag started are dropped.
        val key = draggingKey ?: return
        dragOffset += delta
        val items = gridState.layoutInfo.visibleItemsInfo
        // If the dragged item is not among the visible items, the offset still grows but no swap
        // is looked for.
        val dragged = items.firstOrNull { it.key == key } ?: return
        // For example, an item at (100, 200) sized 80x60 with dragOffset (50, 0) has its centre at
        // (190, 230).
        val center = Offset(
            dragged.offset.x + dragged.size.width / 2f + dragOffset.x,
            dragged.offset.y + dragged.size.height / 2f + dragOffset.y,
        )
        // Bounds include the left and top edges and exclude the right and bottom, so a centre
        // exactly on a shared edge matches only one item.
        val target = items.firstOrNull { item ->
            item.key != key &&
                center.x >= item.offset.x && center.x < item.offset.x + item.size.width &&
                center.y >= item.offset.y && center.y < item.offset.y + item.size.height
        } ?: return
        // After the move the dragged item sits where the target was, so the offset is rebased.
        dragOffset += Offset(
            (dragged.offset.x - target.offset.x).toFloat(),
            (dragged.offset.y - target.offset.y).toFloat(),
        )
        // The offset has already been rebased for the new slot. For example, dragged at x 0,
        // target at x 200 and offset 210 gives 10, which keeps the item under the finger once the
        // caller lays it out at 200. The callback is read from State, so the latest onMove is
        // always used.
        onMoveState.value(dragged, target)
    }

    /**
     * Clears both values, so no item stays raised or translated after release or cancel.
     */
    internal fun stop() {
        draggingKey = null
        dragOffset = Offset.Zero
    }
}

/**
 * rememberUpdatedState keeps one state object per LazyGridState while still calling the newest
 * onMove lambda. Passing a different LazyGridState creates a new state and drops any drag in
 * progress.
 */
@Composable
fun rememberReorderableLazyGridState(
    lazyGridState: LazyGridState,
    onMove: (from: LazyGridItemInfo, to: LazyGridItemInfo) -> Unit,
): ReorderableLazyGridState {
    val onMoveState = rememberUpdatedState(onMove)
    return remember(lazyGridState) { ReorderableLazyGridState(lazyGridState, onMoveState) }
}

/**
 * Gives the item's content a drag handle modifier.
 */
class ReorderableItemScope internal constructor(
    private val state: ReorderableLazyGridState,
    private val key: Any,
) {
    /**
     * Long-press then drag to move the item.
     */
    fun Modifier.longPressDraggableHandle(
        enabled: Boolean = true,
        onDragStarted: (Offset) -> Unit = {},
        onDragStopped: () -> Unit = {},
    ): Modifier {
        // When disabled, the modifier is returned unchanged and no gesture detector is attached.
        if (!enabled) return this
        // Keyed on state and key, so the detector restarts if either changes.
        return pointerInput(state, key) {
            detectDragGesturesAfterLongPress(
                onDragStart = { position ->
                    state.start(key)
                    onDragStarted(position)
                },
                onDragEnd = {
                    state.stop()
                    onDragStopped()
                },
                onDragCancel = {
                    state.stop()
                    onDragStopped()
                },
                onDrag = { change, amount ->
                    change.consume()
                    state.drag(amount)
                },
            )
        }
    }
}

/**
 * One grid item that can be dragged; [key] must be the key the grid gives the item.
 */
@Composable
fun ReorderableItem(
    state: ReorderableLazyGridState,
    key: Any,
    modifier: Modifier = Modifier,
    content: @Composable ReorderableItemScope.(isDragging: Boolean) -> Unit,
) {
    // draggingKey is snapshot state, so every item recomposes when a drag starts or stops.
    val dragging = state.draggingKey == key
    val scope = remember(state, key) { ReorderableItemScope(state, key) }
    // The dragged item gets zIndex 1 so it draws above its siblings at 0.
    Box(
        modifier = modifier
            .zIndex(if (dragging) 1f else 0f)
            .graphicsLayer {
                // The offset is read inside the graphicsLayer block, so finger moves update the
                // layer without recomposing the content.
                if (dragging) {
                    translationX = state.dragOffset.x
                    translationY = state.dragOffset.y
                }
            },
    ) {
        scope.content(dragging)
    }
}
