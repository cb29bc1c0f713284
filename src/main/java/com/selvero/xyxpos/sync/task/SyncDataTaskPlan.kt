/*
 * Holds a task's content bytes with their metadata, checks on construction that the two agree, and
 * serves any chunk by index as Base64 text.
 */
package com.selvero.xyxpos.sync.task

import android.util.Base64

class SyncDataTaskPlan(
    val meta: SyncDataTaskMeta,
    private val contentBytes: ByteArray,
) {
    /**
     * Each failed check throws IllegalArgumentException, so no plan exists with a size mismatch or
     * a non-positive chunk size or count.
     */
    init {
        require(contentBytes.size == meta.totalBytes) { "Task content size does not match metadata" }
        require(meta.chunkSize > 0) { "Task chunk size must be positive" }
        require(meta.totalChunks > 0) { "Task chunk count must be positive" }
    }

    fun buildChunk(chunkIndex: Int): SyncDataTaskChunk {
        require(chunkIndex in 0 until meta.totalChunks) { "Task chunk index is out of range" }
        val start = chunkIndex * meta.chunkSize
        // Clips the last chunk to the content's end: with 2500 bytes and chunkSize 1000, index 2
        // covers bytes 2000 to 2500, which is 500 bytes, and NO_WRAP keeps line breaks out of the
        // text.
        val end = minOf(start + meta.chunkSize, contentBytes.size)
        return SyncDataTaskChunk(
            taskId = meta.taskId,
            chunkIndex = chunkIndex,
            totalChunks = meta.totalChunks,
            dataBase64 = Base64.encodeToString(contentBytes, start, end - start, Base64.NO_WRAP),
        )
    }
}
