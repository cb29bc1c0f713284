/*
 * Decides what a table tap does, checking cases in order. A table to be cleaned starts clear-desk
 * authorization. A status with an order route opens the order screen, passing table and record
 * details in a Bundle. Otherwise, a qualifying table starts open-desk authorization, which leads
 * to OpenDeskAction. If none of these cases applies, the tap does nothing. Related order ids come
 * from the current display's desk query source, keyed by table id.
 */
package com.selvero.xyxpos.pos.table

import android.content.Context
import android.os.Bundle

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.table.TableUseStatus
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig

import kotlinx.coroutines.CoroutineScope

internal class TableOrderRouteAction(
    private val table: DeskInfoEntity,
    private val currentDisplay: TableOrderDisplay,
    private val tableRecord: DeskRecordEntity?,
    private val clearDeskAuthorization: CoreAuthorizedOperation,
    private val context: Context,
    private val openDeskAuthorization: CoreAuthorizedOperation,
    private val pendingClearTable: MutableState<DeskInfoEntity?>,
    private val coroutineScope: CoroutineScope,
    private val openDeskCustomerDisplayToken: MutableState<Long?>,
    private val openDeskDialogState: MutableState<OpenDeskDialogUiState?>
) : () -> Unit {
    override fun invoke() {
        val useStatus = table.useStatusEnum()
        // Lists the active orders for this table, or an empty list when the map has no entry for
        // it.
        val relatedOrderIds = currentDisplay.presentation.source.activeOrderIdsByDeskId[table.id]
            .orEmpty()
        // A record order id of zero or less counts as absent. For example, orderId 0 with related
        // ids [5, 7] gives 5; no record and no related ids gives null.
        val orderId = tableRecord?.orderId?.takeIf { it > 0L }
            ?: relatedOrderIds.firstOrNull()
        val route = useStatus.toOrderRouteTarget()

        // This check comes before the route check, so a to-be-cleaned table never navigates, even
        // if its status maps to a route.
        if (useStatus == TableUseStatus.TO_BE_CLEANED) {
            clearDeskAuthorization.begin(TableClearAction(table, pendingClearTable))
            return
        }

        if (route != null) {
            JumpCenter.jump(
                context,
                RouterConfig.orderActivityUri(),
                Bundle().apply {
                    putString("extra_table_name", table.name.orEmpty())
                    putLong("extra_desk_id", table.id)
                    // The order id is only passed for routes that include the order snapshot.
                    orderId?.takeIf { route.includeOrderSnapshot }?.let { putLong("extra_order_id", it) }
                    // Related ids are sent only with snapshot routes, and only when there is at
                    // least one.
                    if (route.includeOrderSnapshot && relatedOrderIds.isNotEmpty()) {
                        putLongArray(
                            "extra_related_order_ids",
                            relatedOrderIds.toLongArray()
                        )
                    }
                    putString("extra_page_module", route.pageModule.name)
                    putString("extra_workflow_stage", route.workflowStage.name)
                    // The member id key is left out entirely, not defaulted, when there is no
                    // record or no member id.
                    tableRecord?.memberId?.let { putLong("extra_member_id", it) }
                    putString("extra_member_text", tableRecord?.memberText.orEmpty())
                    putString(
                        "extra_service_staff_text",
                        tableRecord?.serviceStaffText.orEmpty()
                    )
                    // A missing diner number, or one of zero or less, is sent as an empty string;
                    // 4 becomes "4".
                    putString(
                        "extra_guest_count_text",
                        tableRecord?.dinerNumber
                            ?.takeIf { it > 0 }
                            ?.toString()
                            .orEmpty()
                    )
                    putString(
                        "extra_open_desk_remark_text",
                        tableRecord?.openDeskRemarkText.orEmpty()
                    )
                }
            )
            return
        }

        // Reached only when the status has no route; the open-desk authorization wraps
        // OpenDeskAction, which reserves the display token and loads the dialog.
        if (table.shouldShowOpenDeskDialog()) {
            openDeskAuthorization.begin(
                OpenDeskAction(
                    coroutineScope = coroutineScope,
                    openDeskCustomerDisplayToken = openDeskCustomerDisplayToken,
                    table = table,
                    context = context,
                    openDeskDialogState = openDeskDialogState
                )
            )
        }
    }
}
