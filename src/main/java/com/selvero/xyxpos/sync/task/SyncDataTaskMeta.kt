/*
 * Describes one task payload: its id, file name, content type, byte and chunk counts, and
 * checksum.
 */
package com.selvero.xyxpos.sync.task

data class SyncDataTaskMeta(
    val taskId: String,
    val fileName: String,
    val contentType: String,
    val totalBytes: Int,
    val totalChunks: Int,
    val chunkSize: Int,
    val checksum: String,
)
