/*
 * Pairs a received task's metadata with its content as a string and its progress.
 */
package com.selvero.xyxpos.sync.task

data class SyncDataTaskReceiveResult(
    val meta: SyncDataTaskMeta,
    val content: String,
    val progress: SyncDataTaskProgress,
)
