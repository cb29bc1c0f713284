/*
 * Renders one table card in a lazy grid, picking the desk by index and wiring its tap and
 * long-click actions. The class holds the full desk list and the shared screen state, and invoke
 * runs once per grid cell. A tap runs a TableOrderRouteAction built with the dialog, pending-clear
 * and customer-display state holders. A long click on a non-empty desk runs a
 * TableForceResetRequest that holds pendingForceReset. The card also gets the time State and the
 * auto-clear time for the desk's active record.
 */
package com.selvero.xyxpos.pos.table

import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.pos.bean.table.TableUseStatus
import kotlinx.coroutines.CoroutineScope

internal class TableOrderItemContent(
    private val items: List<DeskInfoEntity>,
    private val currentDisplay: TableOrderDisplay,
    private val clearDeskAuthorization: CoreAuthorizedOperation,
    private val currentTimeMillisState: State<Long>,
    private val context: Context,
    private val openDeskAuthorization: CoreAuthorizedOperation,
    private val coroutineScope: CoroutineScope,
    private val guestPainter: Painter,
    private val durationPainter: Painter,
    private val pendingForceReset: MutableState<TableForceResetTarget?>,
    private val autoClearExecuteAtByDeskRecordId: State<Map<Long, Long>>,
    private val pendingClearTable: MutableState<DeskInfoEntity?>,
    private val openDeskCustomerDisplayToken: MutableState<Long?>,
    private val openDeskDialogState: MutableState<OpenDeskDialogUiState?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int
    ) {
        // index must lie within items or the lookup throws; a desk with no entry in activeRecords
        // gets a null active record.
        val desk = items[index]
        val deskId = desk.id
        val activeRecord: DeskRecordEntity? = currentDisplay.presentation.activeRecords[deskId]
        // Empty desks have nothing to clear, so their long click does nothing.
        val clearAction: () -> Unit = if (desk.useStatusEnum() == TableUseStatus.EMPTY) {
            remember { {} }
        } else {
            // The request is rebuilt only when desk, record or authorization changes;
            // pendingForceReset is not a key, so a new holder alone keeps the old request.
            remember(desk, activeRecord, clearDeskAuthorization) {
                TableForceResetRequest(
                    desk,
                    activeRecord,
                    clearDeskAuthorization,
                    pendingForceReset
                )
            }
        }
        // This is null when the desk has no active record or the map lacks its id; reading value
        // here recomposes the cell when the map changes.
        val autoClearExecuteAt = activeRecord?.id?.let { recordId ->
            autoClearExecuteAtByDeskRecordId.value[recordId]
        }
        // The state holders passed in are not keys, so replacing one of them alone reuses the
        // action built before.
        val openDeskAction: () -> Unit =
            remember(
                desk,
                currentDisplay,
                activeRecord,
                clearDeskAuthorization,
                context,
                openDeskAuthorization,
                coroutineScope
            ) {
                TableOrderRouteAction(
                    desk,
                    currentDisplay,
                    activeRecord,
                    clearDeskAuthorization,
                    context,
                    openDeskAuthorization,
                    pendingClearTable,
                    coroutineScope,
                    openDeskCustomerDisplayToken,
                    openDeskDialogState
                )
            }
        TableCard(
            table = desk,
            record = activeRecord,
            currentTimeMillisState = currentTimeMillisState,
            autoClearMillis = autoClearExecuteAt,
            onClick = openDeskAction,
            onLongClick = clearAction,
            guestIcon = guestPainter,
            durationIcon = durationPainter
        )
    }

}
