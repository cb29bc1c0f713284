/*
 * Outcome of resolveAutoTableClearExecutionTarget for a task that still applies.
 */
package com.selvero.xyxpos.core.data.order

internal data class AutoTableClearExecutionTarget(
    val deskId: Long,
    val activeRecordMatches: Boolean,
    val hasConflictingActiveRecord: Boolean,
)
