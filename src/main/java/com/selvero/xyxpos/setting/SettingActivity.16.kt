package com.selvero.xyxpos.setting

import androidx.compose.runtime.State
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.data.order.OrderReportPendingTask
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.print.repository.PrinterConfigSnapshot

class SettingActivity : BasePosActivity() {

    // Readers for the Compose State holders that back the screen state.
    companion object {

        /**
         * Reading value inside a composable makes that scope recompose when the state changes;
         * outside composition it only returns the current value.
         */
        private fun pendingReportTasks(state: State<List<OrderReportPendingTask>>): List<OrderReportPendingTask> =
            state.value

        /**
         * A null held in the state is returned unchanged, so callers must handle it apart from
         * false.
         */
        private fun booleanFlag(state: State<Boolean?>): Boolean? = state.value

        private fun longValue(state: State<Long>): Long = state.value

        private fun printerConfig(state: State<PrinterConfigSnapshot>): PrinterConfigSnapshot = state.value

        private fun staffSession(state: State<PosStaffLoginSession?>): PosStaffLoginSession? = state.value
    }
}
