/*
 * A snapshot of how many chunks and bytes of a task have arrived.
 */
package com.selvero.xyxpos.sync.task

data class SyncDataTaskProgress(
    val taskId: String,
    val receivedChunks: Int,
    val totalChunks: Int,
    val receivedBytes: Int,
)
