/*
 * Clears a desk: it checks that cleaning is allowed, completes the cleaning, cancels any automatic
 * clear queued for the desk in the current shop, then drops the pending table and bumps the reload
 * counter so the desk list reloads. A failure is logged and shown as an error notice. In every
 * case the finally block resets the submitting flag and the submission gate.
 */
package com.selvero.xyxpos.pos.table

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.R
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun clearDeskTable(
    table: DeskInfoEntity,
    context: Context,
    clearTableSubmissionGate: AtomicBoolean,
    pendingClearTable: MutableState<DeskInfoEntity?>,
    runtimeReloadTrigger: MutableIntState,
    clearTableSubmitting: MutableState<Boolean>
) {
    try {
        val recordId = table.deskRecord?.id
        // A record id of zero or less counts as no record, so id 0 becomes null.
        val deskRecordId = recordId?.takeIf { it > 0 }
        val deskId = table.id
        // If this check throws, cleaning is never completed and the catch reports the error.
        OrderUtil.requireDeskCleaningAllowed(deskId, deskRecordId)
        OrderUtil.completeDeskCleaning(deskId, deskRecordId)
        // With no current shop, the queued automatic clear is left alone.
        ShopDataScope.currentShopIdOrNull()?.let {
            AutoTableClearCoordinator.cancelForDesk(context, it, deskId)
        }
        pendingClearTable.value = null
        // Any nonzero value passed to loadDeskQueryResult makes it refresh the cache.
        runtimeReloadTrigger.intValue++
        CoreLogger.perf("RefreshTrace", "table_order_trigger source=clear_table deskId=${table.id} runtimeVersion=${runtimeReloadTrigger.intValue}")
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a failed clear.
        throw e
    } catch (e: Exception) {
        CoreLogger.e("mDeskClear", "桌台页清台失败 deskId=${table.id}", e)
        // Shows the request's own failure text if there is one, else a generic retry message.
        CoreProminentNoticeManager.showError(requestFailureTextOrNull(e)?.resolve(context) ?: context.getString(R.string.pos_failed_to_clear_table_try_again))
    } finally {
        clearTableSubmitting.value = false
        clearTableSubmissionGate.set(false)
    }
}
