/*
 * Checks that a pending task is still indexed and still has the expected change version and task
 * id.
 */
package com.selvero.xyxpos.core.data.desk

internal fun isCurrentDeskStatusPendingTask(
    indexed: Boolean,
    currentVersion: Long,
    currentTaskId: String?,
    expectedVersion: Long,
    expectedTaskId: String?,
): Boolean = indexed && currentVersion == expectedVersion && currentTaskId == expectedTaskId
