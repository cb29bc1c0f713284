/*
 * Marks the end of a task's message stream, carrying only its id.
 */
package com.selvero.xyxpos.sync.task

data class SyncDataTaskComplete(
    val taskId: String,
)
