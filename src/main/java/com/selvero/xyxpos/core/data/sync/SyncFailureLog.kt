/*
 * Logs a sync failure as numbered error lines by splitting the raw payload and stack trace into
 * chunks of at most 800 chars.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.log.CoreLogger

internal fun logSyncFailure(
    tag: String,
    context: String,
    raw: String?,
    failure: Exception
) {
    syncFailureLogParts(raw, failure).forEachIndexed { index, part ->
        CoreLogger.e(tag, "$context part=$index $part")
    }
}

private const val SYNC_LOG_CHUNK_CHARS = 800

internal fun syncFailureLogParts(
    raw: String?,
    failure: Exception
): Sequence<String> = sequence {
    val detail = "raw=$raw\n${failure.stackTraceToString()}"
    var start = 0
    while (start < detail.length) {
        var end = (start + SYNC_LOG_CHUNK_CHARS).coerceAtMost(detail.length)
        // Backs off one char so a surrogate pair is never split across parts; for example, a high
        // surrogate at index 799 makes the first part 799 chars long.
        if (end < detail.length && detail[end - 1].isHighSurrogate()) {
            end -= 1
        }
        yield(detail.substring(start, end))
        start = end
    }
}
