/*
 * Shows a dialog for choosing a desk for a queued ticket and handing that choice back through
 * onSeat. An area filter row narrows the desk grid, tapping a tile stores the desk id, and one of
 * the action buttons sets actionMode, which opens a confirmation dialog; confirming calls onSeat
 * with the desk and that mode. Selection state is keyed on ticket.id, so it resets whenever a
 * different ticket is shown. Portrait windows use three grid columns and stack the selected-desk
 * summary above the buttons, while wider windows use four columns and place it beside them.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.core.ui.pickup.PickupDialogFrame
import com.selvero.xyxpos.core.ui.pickup.PickupOrange
import com.selvero.xyxpos.pos.R

@Composable
internal fun DiningQueueSeatDialog(
    ticket: DiningQueueTicket,
    desks: List<DiningQueueDesk>,
    busy: Boolean,
    enterMode: Boolean,
    onSeat: (DiningQueueDesk, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Null here means the "all" filter, so every desk is visible.
    var selectedAreaId by remember(ticket.id) { mutableStateOf<Long?>(null) }
    var selectedDeskId by remember(ticket.id) { mutableStateOf<Long?>(null) }
    // Null means no confirmation is pending; the table button sets false and the enter button sets
    // true.
    var actionMode by remember(ticket.id) { mutableStateOf<Boolean?>(null) }
    // Looked up again on each recomposition, so if the desk list no longer holds the chosen id
    // this becomes null, which disables both buttons and hides the confirmation dialog.
    val selectedDesk = desks.firstOrNull { it.id == selectedDeskId }
    // Desks without an areaId get no group, so they appear only under "all"; groupBy keeps areas
    // in the order they first occur in desks.
    val areaFilters = remember(desks) {
        desks.filter { it.areaId != null }.groupBy { it.areaId }
    }
    // If the selected area disappears from a new desk list, orEmpty yields an empty list and the
    // "no desks" text is shown instead of the grid.
    val visibleDesks = remember(desks, selectedAreaId) {
        if (selectedAreaId == null) desks else areaFilters[selectedAreaId].orEmpty()
    }
    val compactDialog = isPortraitWindow()
    val gridColumns = if (compactDialog) 3 else 4
    // Ceiling division capped at three rows: 7 desks in 3 columns gives (7+2)/3 = 3, 5 desks in 4
    // columns gives 8/4 = 2, 14 desks in 3 columns gives 5, capped to 3, and no desks gives 0.
    val gridRows = ((visibleDesks.size + gridColumns - 1) / gridColumns).coerceAtMost(3)

    // In portrait the height adds 130 per row beyond the first: 3 rows gives 1040 + 260 = 1300,
    // while 0 or 1 row stays at 1040 because of coerceAtLeast(0).
    PickupDialogFrame(
        title = stringResource(R.string.queue_arrange_title),
        description = "${ticket.number} · ${queueParty(ticket)}",
        width = if (compactDialog) 1400f else 1200f,
        height = if (compactDialog) (gridRows - 1).coerceAtLeast(0) * 130f + 1040f else 840f,
        busy = busy,
        onDismiss = onDismiss,
        horizontalPaddingDp = 50f,
        headerTopPaddingDp = 32f,
        actionsSpacingDp = 8f,
        titleFontSizeSp = if (compactDialog) 34 else 52,
        titleFontWeight = FontWeight.Medium,
        actions = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.sdp()),
                horizontalAlignment = Alignment.Start,
            ) {
                // In portrait the summary takes its own full-width line above the buttons.
                if (compactDialog && selectedDesk != null) {
                    QueueSelectedDesk(selectedDesk)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(20.sdpAtLeast(8f)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // In wider windows the summary sits in a weighted box to the left of the
                    // buttons, and that box stays in place even with no desk selected, so the
                    // buttons do not shift.
                    if (!compactDialog) {
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            selectedDesk?.let { desk -> QueueSelectedDesk(desk) }
                        }
                    }
                    Row(
                        modifier = if (compactDialog) Modifier.fillMaxWidth() else Modifier.weight(1.4545455f),
                        horizontalArrangement = Arrangement.spacedBy(20.sdpAtLeast(8f)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // When the enter button is also shown, this one switches to the outline
                        // style so that only one primary button appears; the two share the row in
                        // a 260:360 ratio.
                        DiningQueueButton(
                            text = stringResource(R.string.queue_arrange_table),
                            onClick = { actionMode = false },
                            modifier = Modifier.weight(260f),
                            style = if (enterMode) PickupButtonStyle.OUTLINE else PickupButtonStyle.PRIMARY,
                            enabled = !busy && selectedDesk != null,
                            height = 88f,
                        )
                        if (enterMode) {
                            DiningQueueButton(
                                text = stringResource(R.string.queue_arrange_enter),
                                onClick = { actionMode = true },
                                modifier = Modifier.weight(360f),
                                style = PickupButtonStyle.PRIMARY,
                                enabled = !busy && selectedDesk != null,
                                height = 88f,
                            )
                        }
                    }
                }
            }
        },
    ) {
        // Selection tiles use the highlighted title size, so the grid height follows that tile.
        val tileHeight = diningQueueDeskTileHeight(isHighlighted = true)
        val gridSpacing = 20.sdpAtLeast(8f)
        // The leading "all" item shows the total desk count; its string key cannot collide with
        // the Long keys of the area items.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(14.sdpAtLeast(6f))) {
            item(key = "all") {
                QueueSeatAreaFilter(
                    label = stringResource(com.selvero.xyxpos.core.R.string.core_common_all),
                    count = desks.size,
                    selected = selectedAreaId == null,
                    enabled = !busy,
                    onClick = { selectedAreaId = null },
                )
            }
            // Area keys are never null after the filter above, so the 0L fallback does not apply.
            // Each group holds at least one desk, so first() has an element; a blank area name is
            // shown as a dash.
            items(areaFilters.entries.toList(), key = { it.key ?: 0L }) { (areaId, areaDesks) ->
                QueueSeatAreaFilter(
                    label = areaDesks.first().areaName.ifBlank { "—" },
                    count = areaDesks.size,
                    selected = areaId == selectedAreaId,
                    enabled = !busy,
                    onClick = { selectedAreaId = areaId },
                )
            }
        }
        if (visibleDesks.isEmpty()) {
            QueueText(
                text = stringResource(R.string.queue_no_desks),
                modifier = Modifier.padding(vertical = 32.sdp()),
                color = queueMuted,
                fontSize = 23.ssp(),
            )
        } else {
            // At least one row exists here. The fixed height fits up to three rows: rows times the
            // tile height, plus spacing between rows, plus 1 sdp. Further desks scroll inside the
            // grid.
            LazyVerticalGrid(
                columns = GridCells.Fixed(gridColumns),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 34.sdp())
                    .height(tileHeight * gridRows + gridSpacing * (gridRows - 1) + 1.sdp()),
                verticalArrangement = Arrangement.spacedBy(gridSpacing),
                horizontalArrangement = Arrangement.spacedBy(gridSpacing),
            ) {
                // Keys are desk ids, so the tiles keep their identity when the filter changes.
                items(visibleDesks, key = { it.id }) { desk ->
                    DiningQueueDeskTile(
                        desk = desk,
                        selected = selectedDeskId == desk.id,
                        modifier = Modifier.fillMaxWidth(),
                        // Picks are ignored while busy.
                        onClick = { if (!busy) selectedDeskId = desk.id },
                    )
                }
            }
        }
    }

    // Copied into a local val so that the null check smart-casts it and the confirm lambda
    // captures a fixed non-null mode.
    val confirmMode = actionMode
    if (confirmMode != null && selectedDesk != null) {
        // Confirming clears actionMode before calling onSeat but keeps the desk selected;
        // dismissing only clears the mode.
        DiningQueueConfirmDialog(
            title = stringResource(R.string.queue_confirm_seat),
            subtitle = "${ticket.number} · ${queueParty(ticket)} · ${selectedDesk.name}",
            onConfirm = {
                actionMode = null
                onSeat(selectedDesk, confirmMode)
            },
            onDismiss = { actionMode = null },
        )
    }
}

/**
 * Shows the chosen desk name in orange on up to two lines, with an optional muted line of capacity
 * and area below it.
 */
@Composable
private fun QueueSelectedDesk(desk: DiningQueueDesk) {
    Column(
        verticalArrangement = Arrangement.spacedBy(5.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        QueueText(
            stringResource(R.string.queue_selected_desk, desk.name),
            color = PickupOrange,
            fontSize = 26.sspAtLeast(11f),
            weight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        val capacity = desk.capacity
        val area = desk.areaName.takeIf { it.isNotBlank() }
        // With capacity 4 and area "Hall" this uses the combined string; with only capacity it
        // uses the capacity string; otherwise it is the area or null, and a null or blank result
        // skips the second line.
        val meta = when {
            capacity != null && area != null -> stringResource(R.string.queue_selected_desk_info, capacity, area)
            capacity != null -> stringResource(R.string.queue_capacity, capacity)
            else -> area
        }
        if (!meta.isNullOrBlank()) {
            QueueText(
                meta,
                color = queueMuted,
                fontSize = 20.sspAtLeast(11f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * A fixed-width, single-line filter button whose label combines the area name and desk count; the
 * selected filter uses the SOFT style and the others NEUTRAL.
 */
@Composable
private fun QueueSeatAreaFilter(
    label: String,
    count: Int,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    DiningQueueButton(
        text = stringResource(R.string.queue_area_count, label, count),
        onClick = onClick,
        modifier = Modifier.width(209.sdpAtLeast(72f)),
        style = if (selected) PickupButtonStyle.SOFT else PickupButtonStyle.NEUTRAL,
        enabled = enabled,
        height = 60f,
        maxLines = 1,
    )
}
