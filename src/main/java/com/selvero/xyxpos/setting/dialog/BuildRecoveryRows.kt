/*
 * Maps each pending order-report task in the given state's current list to a row UI state, keeping
 * the list order; an empty list gives no rows.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.Context

import androidx.compose.runtime.State

import com.selvero.xyxpos.core.data.order.OrderReportPendingTask
import com.selvero.xyxpos.setting.bean.recovery.RecoveryTaskRowUiState

private fun buildRecoveryRows(
    orderTasks: State<List<OrderReportPendingTask>>,
    context: Context
): List<RecoveryTaskRowUiState> {
    return orderTasks.value.map { it.toRecoveryRow(context) }
}
