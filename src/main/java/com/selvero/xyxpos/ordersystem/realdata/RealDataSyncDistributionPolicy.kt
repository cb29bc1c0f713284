/*
 * Decides whether a real-data sync result is passed on for distribution.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTaskResult

internal fun RealDataSyncTaskResult.shouldDistribute(): Boolean =
    (success || changed) && shouldDistributeMasterData(task = task, changed = changed)

/**
 * Changed data always qualifies; an unchanged result qualifies only when it succeeded and its task
 * is EMPLOYEE.
 */
internal fun shouldDistributeMasterData(
    task: RealDataSyncTask,
    changed: Boolean,
): Boolean = changed || task == RealDataSyncTask.EMPLOYEE
