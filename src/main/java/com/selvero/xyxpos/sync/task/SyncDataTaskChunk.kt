/*
 * Holds one Base64 slice of a task's content, identified by task id and index.
 */
package com.selvero.xyxpos.sync.task

data class SyncDataTaskChunk(
    val taskId: String,
    val chunkIndex: Int,
    val totalChunks: Int,
    val dataBase64: String,
)
