/*
 * Turns stored order time text into epoch milliseconds and checks it against a cutoff. Text is
 * trimmed and then parsed with the listed patterns in UTC, with the US locale and lenient parsing
 * off. Blank or unparseable text gives null.
 */
package com.selvero.xyxpos.core.kds

import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.Locale

object KdsOrderTimeWindow {
    private val ORDER_TIME_PATTERNS = listOf(
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm:ss.SSS",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd HH:mm",
    )

    /**
     * A batch with no time is never included, and a batch created exactly at the cutoff is
     * included.
     */
    fun includes(batchCreatedAtMillis: Long?, cutoffMillis: Long): Boolean =
        batchCreatedAtMillis != null && batchCreatedAtMillis >= cutoffMillis

    /**
     * If createTime has text that does not parse, the result is null and lotTime is not tried.
     */
    fun resolveBatchMillis(createTime: String?, lotTime: String?): Long? {
        // Uses createTime when it has text, otherwise falls back to lotTime.
        return resolveMillis(normalizedTimeText(createTime) ?: lotTime)
    }

    fun resolveMillis(value: String?): Long? {
        val text = normalizedTimeText(value) ?: return null
        return parseStorageTime(text)
    }

    private fun parseStorageTime(value: String): Long? {
        val parsed = CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
            value = value,
            patterns = ORDER_TIME_PATTERNS,
            timeZone = CoreTimeManager.utcTimeZone(),
            locale = Locale.US,
            lenient = false,
        ) ?: return null

        return parsed.time
    }

    private fun normalizedTimeText(value: String?): String? {
        return value?.trim()?.takeIf(String::isNotBlank)
    }
}
