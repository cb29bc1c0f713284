/*
 * Opens a table with the values submitted from the open-table dialog, then sends the user to the
 * start-order page with those same values. The open call is `OrderUtil.openDesk`; its failure
 * re-enables the dialog and shows a toast. On success, the order page gets the submitted values
 * and, when a shop scope token exists, a confirmed page snapshot. If the page does not start, the
 * dialog and customer-display token are cleared, the reload counter is bumped and an error notice
 * appears. The caller's Compose states are shared across these paths, and the finally block leaves
 * them consistent unless navigation started.
 */
package com.selvero.xyxpos.pos.table

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.order.ConfirmedOpenDeskPageSnapshot
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.JumpDispatchResult
import com.selvero.xyxpos.router.RouterConfig
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException

internal suspend fun openDeskAndNavigate(
    context: Context,
    submittingState: OpenDeskDialogUiState,
    openStarted: Long,
    openDeskDialogState: MutableState<OpenDeskDialogUiState?>,
    openingOrderPage: MutableState<Boolean>,
    openDeskCustomerDisplayToken: MutableState<Long?>,
    runtimeReloadTrigger: MutableIntState,
) {
    // Read in finally. It stays false on the early return, on any thrown exception and on
    // cancellation, so in those cases finally clears openingOrderPage.
    var navigationStarted = false
    try {
        // Cancellation is rethrown, every other failure is kept in the result.
        val openDeskRecord =
            try {
                // A guest count that doesn't parse as an Int, such as "abc", is sent as 1 diner.
                Result.success(
                    OrderUtil.openDesk(
                        deskId = submittingState.tableId,
                        dinerNumber = submittingState.guestCount.toIntOrNull() ?: 1,
                        memberId = submittingState.memberId,
                        memberText = submittingState.memberLoginValue,
                        serviceStaffText = submittingState.serviceStaffValue,
                        openDeskRemarkText = submittingState.toOpenDeskRemarkText(),
                    ),
                )
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) {
                    throw throwable
                }
                Result.failure(throwable)
            }
        if (openDeskRecord.isFailure) {
            // The reset applies only if the dialog still shows the submitted table. A dialog since
            // switched to another table is left as it is.
            openDeskDialogState.value
                ?.takeIf { it.tableId == submittingState.tableId }
                ?.let { state ->
                    openDeskDialogState.value = state.copy(isSubmitting = false)
                }
            // Uses the failure text derived from the exception when there is one, and otherwise
            // the generic open-table failure string.
            val errorMessage =
                openDeskRecord
                    .exceptionOrNull()
                    .requestFailureTextOrNull()
                    ?.resolve(context)
                    ?: context.getString(R.string.pos_failed_to_open_table)
            Toaster.show(errorMessage)
            // Returning here still runs finally, which sets openingOrderPage back to false.
            return
        }
        val record = openDeskRecord.getOrThrow()
        // With no scope token the snapshot stays null, and the extras bundle then omits the
        // snapshot key.
        val confirmedOrderScope = ShopDataScope.captureTokenOrNull()
        val confirmedOpenDeskPageSnapshot =
            confirmedOrderScope?.let { scope ->
                ConfirmedOpenDeskPageSnapshot.capture(
                    record = record,
                    scope = scope,
                )
            }
        val committedDeskId = submittingState.tableId
        // openStarted must come from SystemClock.elapsedRealtime() for this difference to be a
        // duration. For example, a start of 10000 and a current value of 10350 log costMs=350.
        val committedMs = SystemClock.elapsedRealtime() - openStarted
        CoreLogger.i(
            tag = "DeskOpenTrace",
            message = "stage=committed deskId=$committedDeskId costMs=$committedMs uptimeMs=${SystemClock.elapsedRealtime()}",
        )
        // Set before dispatch so that finally's isSubmitting reset is skipped while the order page
        // is being opened.
        openingOrderPage.value = true
        val navigationResult =
            try {
                val startOrderUri = RouterConfig.startOrderActivityUri()
                val extras =
                    Bundle().apply {
                        if (confirmedOpenDeskPageSnapshot != null) {
                            putBundle("extra_confirmed_open_desk_page", confirmedOpenDeskPageSnapshot.toBundle())
                        }
                        putString("extra_table_name", submittingState.tableInfo)
                        putLong("extra_desk_id", submittingState.tableId)
                        submittingState.memberId?.let { putLong("extra_member_id", it) }
                        putString("extra_member_text", submittingState.memberLoginValue)
                        putString("extra_service_staff_text", submittingState.serviceStaffValue)
                        putString("extra_guest_count_text", submittingState.guestCount)
                        putString("extra_open_desk_remark_text", submittingState.toOpenDeskRemarkText())
                        putString("extra_page_module", "START_ORDER")
                    }
                Result.success(
                    JumpCenter.dispatchWithoutAnimation(
                        context = context,
                        uri = startOrderUri,
                        extras = extras,
                    ),
                )
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) {
                    throw throwable
                }
                Result.failure(throwable)
            }
        navigationResult.exceptionOrNull()?.let { throwable ->
            CoreLogger.e(
                tag = "DeskOpenTrace",
                message = "已开桌但页面跳转失败 deskId=${submittingState.tableId} record=$record",
                throwable = throwable,
            )
        }
        // Only STARTED counts as started. Any other dispatch result, or a caught failure where
        // getOrNull() is null, leaves navigationStarted false.
        navigationStarted = navigationResult.getOrNull() == JumpDispatchResult.STARTED
        val routeMs = SystemClock.elapsedRealtime() - openStarted
        CoreLogger.i(
            tag = "DeskOpenTrace",
            message =
                "stage=route_dispatched deskId=${submittingState.tableId} started=$navigationStarted " +
                    "costMs=$routeMs uptimeMs=${SystemClock.elapsedRealtime()}",
        )
        if (!navigationStarted) {
            // The table is already open at this point, so the dialog is closed rather than
            // re-enabled for another submit. Incrementing runtimeReloadTrigger changes its value
            // for anything observing it.
            openDeskDialogState.value = null
            openDeskCustomerDisplayToken.value = null
            runtimeReloadTrigger.intValue += 1
            CoreProminentNoticeManager.showError(
                message = context.getString(R.string.pos_table_opened_page_failed_retry),
            )
        }
    } finally {
        if (!navigationStarted) {
            openingOrderPage.value = false
        }
        // When navigation started, openingOrderPage stays true and the dialog keeps isSubmitting
        // set. Otherwise, a dialog still on the same table and still submitting has its flag
        // cleared, which also covers cancellation thrown from either call.
        openDeskDialogState.value
            ?.takeIf { !openingOrderPage.value && it.tableId == submittingState.tableId && it.isSubmitting }
            ?.let { state ->
                openDeskDialogState.value = state.copy(isSubmitting = false)
            }
    }
}
