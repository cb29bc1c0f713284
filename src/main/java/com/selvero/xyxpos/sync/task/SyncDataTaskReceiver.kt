/*
 * Reassembles chunked text payloads. onStart checks the metadata and registers a session under a
 * scope and task-id key, onChunk decodes each chunk, checks it against that metadata and stores
 * it, and onComplete removes the session, joins the chunks by index, checks the length and MD5,
 * and returns UTF-8 text. All four public methods are synchronized and share one session map. The
 * three task methods first drop sessions idle longer than the timeout, so calls for one key must
 * arrive start, chunks, complete, with under two minutes between them.
 */
package com.selvero.xyxpos.sync.task

class SyncDataTaskReceiver(
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) {

    // Keys pair the scope with the task id, so one task id used in two scopes makes two separate
    // sessions.
    private val sessions = LinkedHashMap<Pair<String, String>, ReceiveSession>()

    @Synchronized
    fun clear() {
        sessions.clear()
    }

    @Synchronized
    fun onStart(meta: SyncDataTaskMeta, sessionScope: String = ""): SyncDataTaskProgress {
        purgeExpiredSessions()
        require(meta.taskId.isNotBlank()) { "Task id is blank" }
        require(meta.taskId.length <= MAX_TASK_ID_LENGTH) { "Task id is too long" }
        require(meta.fileName.length <= MAX_FILE_NAME_LENGTH) { "Task ${meta.taskId} file name is too long" }
        require(meta.contentType.matches(CONTENT_TYPE_PATTERN)) {
            "Task ${meta.taskId} content type is invalid: ${meta.contentType}"
        }
        require(meta.totalBytes >= 0) { "Task ${meta.taskId} total bytes is invalid: ${meta.totalBytes}" }
        require(meta.totalBytes <= MAX_TASK_BYTES) { "Task ${meta.taskId} is too large: ${meta.totalBytes}" }
        require(meta.totalChunks > 0) { "Task ${meta.taskId} total chunks is invalid: ${meta.totalChunks}" }
        require(meta.totalChunks <= MAX_TASK_CHUNKS) { "Task ${meta.taskId} has too many chunks: ${meta.totalChunks}" }
        require(meta.chunkSize > 0) { "Task ${meta.taskId} chunk size is invalid: ${meta.chunkSize}" }
        require(meta.chunkSize <= MAX_CHUNK_BYTES) { "Task ${meta.taskId} chunk is too large: ${meta.chunkSize}" }
        require(meta.checksum.matches(MD5_PATTERN)) { "Task ${meta.taskId} checksum is invalid" }
        // This is ceiling division with a floor of one: 1000 bytes at 256 per chunk gives (1000 +
        // 255) / 256 = 4 chunks, and an empty payload still expects one chunk.
        val expectedChunks = ((meta.totalBytes.toLong() + meta.chunkSize - 1L) / meta.chunkSize)
            .coerceAtLeast(1L)
            .toInt()
        require(meta.totalChunks == expectedChunks) {
            "Task ${meta.taskId} metadata chunk count mismatch: ${meta.totalChunks}/$expectedChunks"
        }

        val key = sessionScope to meta.taskId
        val existing = sessions[key]
        // Repeating a start with equal metadata only refreshes the timestamp and reports the
        // current progress, while differing metadata throws IllegalStateException.
        if (existing != null) {
            check(existing.meta == meta) { "Task ${meta.taskId} metadata conflict" }
            existing.lastTouchedAtMillis = nowProvider()
            return progress(key)
        }
        // The limit is checked after the purge, so expired sessions do not count against the four
        // allowed.
        if (sessions.size >= MAX_ACTIVE_SESSIONS) {
            throw SyncTaskReceiveUnavailableException(
                errorCode = "TASK_RECEIVER_BUSY",
                message = "Too many active task sessions: ${sessions.size}"
            )
        }

        sessions[key] = ReceiveSession(meta = meta, lastTouchedAtMillis = nowProvider())
        return progress(key)
    }

    @Synchronized
    fun onChunk(chunk: SyncDataTaskChunk, sessionScope: String = ""): SyncDataTaskProgress {
        purgeExpiredSessions()
        val key = sessionScope to chunk.taskId
        // An unknown or expired session gets zero progress instead of an exception, and the chunk
        // is not stored.
        val session = sessions[key] ?: return SyncDataTaskProgress(
            taskId = chunk.taskId,
            receivedChunks = 0,
            totalChunks = chunk.totalChunks,
            receivedBytes = 0
        )
        check(chunk.totalChunks == session.meta.totalChunks) {
            "Task ${chunk.taskId} total chunks mismatch: ${chunk.totalChunks}/${session.meta.totalChunks}"
        }
        check(chunk.chunkIndex in 0 until session.meta.totalChunks) {
            "Task ${chunk.taskId} chunk index out of range: ${chunk.chunkIndex}"
        }
        // The last chunk carries the remainder: with 1000 bytes and 256 per chunk, index 3 expects
        // 1000 - 768 = 232 bytes.
        val expectedChunkBytes =
            if (chunk.chunkIndex == session.meta.totalChunks - 1) {
                session.meta.totalBytes - chunk.chunkIndex * session.meta.chunkSize
            } else {
                session.meta.chunkSize
            }
        // Upper bound of the Base64 length for the expected raw size, with a little slack.
        val maxEncodedBytes = (((expectedChunkBytes + 2L) / 3L) * 4L + 4L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
        // For 232 raw bytes the limit is (234 / 3) * 4 + 4 = 316 characters, and this is checked
        // before any decoding.
        check(chunk.dataBase64.length <= maxEncodedBytes) {
            "Task ${chunk.taskId} encoded chunk is too large: ${chunk.dataBase64.length}/$maxEncodedBytes"
        }

        val data = SyncDataTaskCodec.decodeChunkBytes(chunk)
        check(expectedChunkBytes >= 0 && data.size == expectedChunkBytes) {
            "Task ${chunk.taskId} chunk size mismatch: index=${chunk.chunkIndex}, " +
                "${data.size}/$expectedChunkBytes"
        }
        // A resent chunk with identical bytes is accepted and leaves the counts unchanged, while
        // different bytes for the same index throw.
        val existing = session.chunks[chunk.chunkIndex]
        check(existing == null || existing.contentEquals(data)) {
            "Task ${chunk.taskId} duplicate chunk content conflict: ${chunk.chunkIndex}"
        }
        session.chunks[chunk.chunkIndex] = data
        session.lastTouchedAtMillis = nowProvider()
        return progress(key)
    }

    @Synchronized
    fun onComplete(complete: SyncDataTaskComplete, sessionScope: String = ""): SyncDataTaskReceiveResult {
        purgeExpiredSessions()
        val key = sessionScope to complete.taskId
        // The session is removed before verification, so any failed check below discards the whole
        // task and a retry needs a new onStart.
        val session = sessions.remove(key) ?: throw SyncTaskReceiveUnavailableException(
            errorCode = "TASK_SESSION_MISSING",
            message = "Task session not found: ${complete.taskId}, scope=$sessionScope"
        )
        // Indices are bounded to 0 until totalChunks in onChunk, so a map of that size holds every
        // index.
        check(session.chunks.size == session.meta.totalChunks) {
            "Task ${complete.taskId} chunk missing: ${session.chunks.size}/${session.meta.totalChunks}"
        }

        val bytes = ByteArray(session.meta.totalBytes)
        var offset = 0
        // Each stored chunk already matched its expected size, so the copies fill the buffer
        // exactly in index order.
        repeat(session.meta.totalChunks) { index ->
            val chunk = session.chunks[index]
                ?: throw IllegalArgumentException("Task ${complete.taskId} chunk index missing: $index")
            chunk.copyInto(bytes, destinationOffset = offset)
            offset += chunk.size
        }
        check(offset == session.meta.totalBytes) {
            "Task ${complete.taskId} total bytes mismatch: $offset/${session.meta.totalBytes}"
        }
        // The comparison ignores case because MD5_PATTERN accepts both hex cases.
        check(SyncDataTaskCodec.md5(bytes).equals(session.meta.checksum, ignoreCase = true)) {
            "Task ${complete.taskId} checksum mismatch"
        }

        // The bytes are decoded as UTF-8, and receivedBytes reports the assembled length.
        return SyncDataTaskReceiveResult(
            meta = session.meta,
            content = String(bytes, Charsets.UTF_8),
            progress = SyncDataTaskProgress(
                taskId = complete.taskId,
                receivedChunks = session.meta.totalChunks,
                totalChunks = session.meta.totalChunks,
                receivedBytes = offset
            )
        )
    }

    // Progress counts the stored chunks and sums their sizes; the session must exist, which holds
    // because callers use this right after finding or storing it.
    private fun progress(key: Pair<String, String>): SyncDataTaskProgress {
        val (_, taskId) = key
        val session = checkNotNull(sessions[key]) { "Task session not found: $key" }
        return SyncDataTaskProgress(
            taskId = taskId,
            receivedChunks = session.chunks.size,
            totalChunks = session.meta.totalChunks,
            receivedBytes = session.chunks.values.sumOf { it.size }
        )
    }

    // Drops sessions that have not been touched within the timeout.
    private fun purgeExpiredSessions() {
        // A session expires when its last touch is strictly older than now minus 120000 ms.
        val threshold = nowProvider() - SESSION_TIMEOUT_MILLIS
        sessions.entries.removeAll { it.value.lastTouchedAtMillis < threshold }
    }

    // Chunks are keyed by index, so arrival order does not matter; onComplete reads them by index.
    private data class ReceiveSession(
        val meta: SyncDataTaskMeta,
        var lastTouchedAtMillis: Long,
        val chunks: LinkedHashMap<Int, ByteArray> = LinkedHashMap()
    )

    // Chunk limits alone would allow 4096 × 256 KiB = 1 GiB, so the 32 MiB byte cap is the binding
    // size limit, and it also fits the Int needed by ByteArray.
    private companion object {
        private const val MAX_ACTIVE_SESSIONS = 4
        private const val MAX_TASK_BYTES = 32 * 1024 * 1024
        private const val MAX_TASK_CHUNKS = 4096
        private const val MAX_CHUNK_BYTES = 256 * 1024
        private const val MAX_TASK_ID_LENGTH = 128
        private const val MAX_FILE_NAME_LENGTH = 255
        private const val SESSION_TIMEOUT_MILLIS = 2 * 60 * 1000L
        private val MD5_PATTERN = Regex("^[0-9a-fA-F]{32}$")
        private val CONTENT_TYPE_PATTERN = Regex("^[a-z][a-z0-9_]{0,63}$")
    }
}
