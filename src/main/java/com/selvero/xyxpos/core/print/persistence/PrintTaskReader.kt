/*
 * Reads stored print tasks from SharedPreferences through a decoder supplied by the caller. A
 * single read logs a failure together with the raw stored value and rethrows it, while the bulk
 * read drops failed entries. CancellationException is always rethrown and never logged or
 * swallowed.
 */
package com.selvero.xyxpos.core.print.persistence

import android.content.SharedPreferences

import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

/**
 * A missing key gives null without calling decode.
 */
internal fun <T> SharedPreferences.readStoredPrintTask(
    key: String,
    shopId: Long,
    decode: (String) -> T,
): T? = try {
    getString(key, null)?.let(decode)
} catch (exception: CancellationException) {
    throw exception
} catch (exception: Exception) {
    // all[key] also returns a value that is not a String, which getString cannot read. An error
    // from this lookup is attached to the original exception as suppressed.
    val raw = try {
        this.all[key]
    } catch (suppressor: Exception) {
        if (suppressor is CancellationException) throw suppressor
        exception.addSuppressed(suppressor)
        null
    }
    CoreLogger.e(
        tag = "PrintTaskReader",
        message = "打印持久任务读取失败 shopId=$shopId key=$key raw=$raw",
        throwable = exception,
    )
    throw exception
}

/**
 * The hard-coded "task_ids" and "task_" must match PrintQueueTaskStore's KEY_TASK_IDS and
 * TASK_PREFIX. Missing entries and entries that fail to decode become null, and mapNotNull drops
 * them.
 */
internal fun <T> SharedPreferences.readStoredPrintTasks(
    shopId: Long,
    decode: (id: String, raw: String) -> T,
): List<T> {
    val preferences = this
    return preferences.getStringSet("task_ids", emptySet()).orEmpty()
        .mapNotNull { id ->
            try {
                preferences.readStoredPrintTask("task_$id", shopId) { raw ->
                    decode(id, raw)
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // 单条任务损坏时跳过，不影响其余任务读取
                null
            }
        }
}
