package com.selvero.xyxpos.pos.table

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.table.TableStatusFilter
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicBoolean

// Body of the table-order page: area tabs, model chip, the table grid, the status filter bar
// and the open-desk, detail and force-reset dialogs.
@Composable
private fun TableOrderPageBody(
    openDeskOperation: CoreAuthorizedOperation,
    display: TableOrderDisplay?,
    selection: TableOrderSelection,
    areaIdState: MutableState<Long?>,
    modelPickerExpanded: MutableState<Boolean>,
    modelIdState: MutableState<Long?>,
    tables: List<DeskInfoEntity>,
    tableOperation: CoreAuthorizedOperation,
    tableExtrasState: State<*>,
    tableStatusState: State<*>,
    context: Context,
    coroutineScope: CoroutineScope,
    primaryPainter: Painter,
    secondaryPainter: Painter,
    loadError: MutableState<String?>,
    loaded: MutableState<Boolean>,
    forceResetTargetState: MutableState<TableForceResetTarget?>,
    detailTargetState: MutableState<DeskInfoEntity?>,
    openDeskAreaIdState: MutableState<Long?>,
    openDeskDialogState: MutableState<OpenDeskDialogUiState?>,
    statusFilter: MutableState<TableStatusFilter>,
    openDeskGuard: AtomicBoolean,
    openDeskCallback: State<*>,
    openDeskLoading: MutableState<Boolean>,
    refreshTrigger: MutableIntState,
    detailCloseGuard: AtomicBoolean,
    detailCloseLoading: MutableState<Boolean>,
) {
    // The outer Box lets the three dialogs at the end draw over the page content. Later children
    // draw on top, so the force-reset dialog sits above the detail dialog, which sits above the
    // open-desk dialog.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = sdp(24))) {
            Spacer(Modifier.height(sdp(18)))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // With no display yet, the tabs and model chip get empty lists rather than being
                // hidden. This keeps the header layout fixed while loading.
                AreaTabRow(display?.presentation?.areas ?: emptyList(), selection.areaId) { area ->
                    areaIdState.value = area.id
                }
                Spacer(Modifier.width(sdp(18)))
                OperationChip(
                    display?.presentation?.models ?: emptyList(),
                    selection.modelId,
                    modelPickerExpanded.value,
                    { modelPickerExpanded.value = !modelPickerExpanded.value },
                    { modelPickerExpanded.value = false },
                    { model ->
                        modelIdState.value = model.id
                        // Picking a model also collapses the picker, so one tap both selects and
                        // closes.
                        modelPickerExpanded.value = false
                    },
                )
            }
            Spacer(Modifier.height(sdp(24)))
            // weight(1f) gives the content area all height left between the header and the filter
            // bar, keeping the filter bar pinned near the bottom.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Branch order matters: an error beats the loading view, loading beats the empty
                // view, and the grid shows only when none of these apply.
                when {
                    // A load error is only shown when there are no enabled tables to fall back on.
                    !loadError.value.isNullOrBlank() && display?.presentation?.hasEnabledTables != true -> {
                        CoreEmptyView(
                            Modifier.fillMaxSize(),
                            stringResource(CoreR.string.core_common_failed_to_load_data),
                            loadError.value ?: "",
                        )
                    }

                    // A null display keeps the loading view up even after loaded is set, since the
                    // grid items need a non-null display.
                    !loaded.value || display == null -> {
                        CoreContentLoadingView(
                            modifier = Modifier.fillMaxSize(),
                            backgroundColor = Color.Transparent,
                        )
                    }

                    // An empty list here reaches the empty view only once data is loaded, so it
                    // can reflect the current filters rather than a load still in progress.
                    tables.isEmpty() -> {
                        CoreEmptyView(
                            Modifier.fillMaxSize(),
                            stringResource(R.string.pos_no_table_available_yet),
                            stringResource(R.string.pos_there_are_no_tables_to_display_based_on_the_current),
                        )
                    }

                    else -> {
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(if (isPortraitWindow()) 2 else 5),
                            modifier = Modifier.fillMaxWidth().fillMaxSize(),
                            horizontalArrangement = Arrangement.spacedBy(sdp(18)),
                            verticalArrangement = Arrangement.spacedBy(sdp(18)),
                            contentPadding = PaddingValues(bottom = sdp(18)),
                        ) {
                            // Keys must be unique within the grid, so two tables sharing an id
                            // would fail. Stable ids keep each cell's state attached to its table
                            // when the list changes. Using the status as content type lets cells
                            // be reused among tables of the same status.
                            items(
                                tables,
                                key = { table -> table.id },
                                contentType = { table -> useStatusEnum(table) },
                            ) { table ->
                                TableOrderTableItem(
                                    table = table,
                                    display = display,
                                    tableOperation = tableOperation,
                                    tableStatusState = tableStatusState,
                                    context = context,
                                    openDeskOperation = openDeskOperation,
                                    coroutineScope = coroutineScope,
                                    primaryPainter = primaryPainter,
                                    secondaryPainter = secondaryPainter,
                                    forceResetTargetState = forceResetTargetState,
                                    tableExtrasState = tableExtrasState,
                                    detailTargetState = detailTargetState,
                                    openDeskAreaIdState = openDeskAreaIdState,
                                    openDeskDialogState = openDeskDialogState,
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(sdp(24)))
            // With no display the bar gets an empty list but still takes its place in the layout.
            TableStatusFilterBar(
                display?.filters ?: emptyList(),
                { filter ->
                    // Selecting the active filter again resets to showing all tables.
                    statusFilter.value =
                        if (statusFilter.value == filter.filter) TableStatusFilter.ALL else filter.filter
                },
            )
            Spacer(Modifier.height(sdp(32)))
        }

        // The area id is copied to a local so it smart-casts to non-null for the dialog call.
        val openDeskAreaId = openDeskAreaIdState.value
        if (openDeskDialogState.value != null && openDeskAreaId != null) {
            // The state is read again here, and a state read does not smart-cast, so checkNotNull
            // restores the non-null type that the check above established.
            val dialogState = checkNotNull(openDeskDialogState.value)
            // The open-desk dialog is gated by openDeskOperation, while the detail and force-reset
            // dialogs below use tableOperation.
            CoreAuthorizedOperationContent(openDeskOperation) {
                TableOpenDeskDialogContent(
                    dialogState,
                    openDeskAreaId,
                    openDeskGuard,
                    coroutineScope,
                    context,
                    openDeskCallback,
                    openDeskLoading,
                    openDeskDialogState,
                    openDeskAreaIdState,
                    refreshTrigger,
                )
            }
        }

        detailTargetState.value?.let { entity ->
            CoreAuthorizedOperationContent(tableOperation) {
                TableDetailDialogContent(
                    entity,
                    detailCloseGuard,
                    coroutineScope,
                    context,
                    detailCloseLoading,
                    detailTargetState,
                    refreshTrigger,
                )
            }
        }

        forceResetTargetState.value?.let { target ->
            CoreAuthorizedOperationContent(tableOperation) {
                TableForceResetDialogContent(target, forceResetTargetState, refreshTrigger)
            }
        }
    }
}
