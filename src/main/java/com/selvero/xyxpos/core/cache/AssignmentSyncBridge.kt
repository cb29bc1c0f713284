package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.handover.HandoverShiftOpenCoordinator
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosStaffAccount

/**
 * 登录后工作与业务同步之间的桥：开班登记，以及启动本机分配后的首次同步。
 *
 * The sync layer installs [initialSyncStarter]; until it does, starting the initial sync does
 * nothing.
 */
internal object AssignmentSyncBridge {
    @Volatile
    var initialSyncStarter: (() -> Unit)? = null

    fun ensureInitialSyncStarted() {
        initialSyncStarter?.invoke()
    }

    /** Ensures the staff's current shift, then schedules its open registration. */
    suspend fun openShift(staff: PosStaffAccount) {
        val snapshot = PosShiftSession.ensureCurrentShift(staff)
        HandoverShiftOpenCoordinator.afterLogin(snapshot)
    }
}
