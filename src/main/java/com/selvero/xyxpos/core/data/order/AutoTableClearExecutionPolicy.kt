/*
 * Pure helpers for auto table clear tasks. They decide whether a task still applies to the desk
 * that was loaded, build its per-shop job key, and work out when it fires and how much delay is
 * left.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.util.CoreTimeManager
import kotlin.ranges.coerceAtLeast

internal fun resolveAutoTableClearExecutionTarget(
    taskDeskRecordId: Long,
    loadedDeskRecordId: Long?,
    loadedDeskId: Long?,
    activeDeskRecordId: Long?,
): AutoTableClearExecutionTarget? {
    // A task only acts on a desk whose loaded record is the task's own record, and its record id
    // must be positive.
    if (taskDeskRecordId <= 0L || loadedDeskRecordId != taskDeskRecordId) return null
    val safeDeskId = loadedDeskId?.takeIf { it > 0L } ?: return null
    // For example, with task record 42: an active record of null gives false/false, 42 gives
    // matches=true, and 7 gives conflicting=true.
    return AutoTableClearExecutionTarget(
        deskId = safeDeskId,
        activeRecordMatches = activeDeskRecordId == taskDeskRecordId,
        hasConflictingActiveRecord = activeDeskRecordId != null && activeDeskRecordId != taskDeskRecordId,
    )
}

/**
 * Only deskRecordId is compared, so an incoming task for the same record replaces the current one
 * even when its timing or shop differs.
 */
internal fun shouldReplaceAutoTableClearTask(
    current: AutoTableClearTask,
    incoming: AutoTableClearTask,
): Boolean = current.deskRecordId == incoming.deskRecordId

/**
 * Shop 7 and record 42 give "7:42".
 */
internal fun AutoTableClearTask.stableJobKey(): String = "$shopId:$deskRecordId"

internal fun autoTableClearExecuteAtMillis(
    nowMillis: Long,
    delayMinutes: Int,
    settleTime: String? = null,
): Long {
    // A null or unparsable settle time falls back to now. A negative delay counts as 0, and delay
    // 5 adds 300000 ms.
    val baseMillis = CoreTimeManager.parseStorageDateTimeMillis(settleTime) ?: nowMillis
    return baseMillis + delayMinutes.coerceAtLeast(0) * 60L * 1000L
}

/**
 * An execute time already in the past yields 0, so the job runs at once.
 */
internal fun autoTableClearRemainingDelayMillis(
    executeAtMillis: Long,
    nowMillis: Long,
): Long = (executeAtMillis - nowMillis).coerceAtLeast(0L)
