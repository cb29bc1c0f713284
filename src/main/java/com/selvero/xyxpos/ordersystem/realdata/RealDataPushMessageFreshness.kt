/*
 * Decides whether a push message's create_time is recent enough to accept, and returns a
 * RealDataPushFreshnessResult holding the verdict, a reason code, the age, and the time formatted
 * in the shop time zone. validate calls parseCreateTime first, which turns numbers, numeric
 * strings and ISO-like date strings into epoch milliseconds. For date strings, it trims fractions
 * and rewrites zone suffixes before trying each SimpleDateFormat pattern in UTC. Durable business
 * facts skip the age window. Other messages are rejected when their time is more than two minutes
 * behind or ahead of nowMillis.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.util.CoreTimeManager
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object RealDataPushMessageFreshness {

    /**
     * Two minutes (120000 ms), applied to both past and future offsets.
     */
    private const val MAX_MESSAGE_AGE_MILLIS = 2 * 60 * 1000L
    /**
     * Positive values below this are read as epoch seconds and multiplied by 1000, so 1700000000
     * becomes 1700000000000, while a 13-digit millisecond value passes through unchanged.
     */
    private const val EPOCH_MILLIS_THRESHOLD = 100_000_000_000L
    private const val LOCAL_LOG_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z"

    // 业务事实消息不做时效校验，直接放行，只附带解析出的时间信息。
    // 其他消息的 create_time 与当前时间相差超过两分钟（过期或过于超前）即判定无效；
    // create_time 为空时才允许使用调用方提供的兜底时间。
    internal fun validate(
        createTime: Any?,
        nowMillis: Long = System.currentTimeMillis(),
        missingCreateTimeFallbackMillis: Long? = null,
        durableBusinessFact: Boolean = false
    ): RealDataPushFreshnessResult {
        val parsed = parseCreateTime(createTime)
        // A successful parse always reports UTC, because every branch of parseCreateTime uses
        // UTC_TIME_ZONE; the shop zone appears only when parsing fails.
        val sourceTimeZone = parsed?.sourceTimeZone ?: CoreTimeManager.currentShopTimeZone()
        val createdAtMillis = parsed?.createdAtMillis
        if (durableBusinessFact) {
            val ageMillis = createdAtMillis?.let { nowMillis - it }
            return RealDataPushFreshnessResult(
                accepted = true,
                reason = "durable_business_fact",
                ageMillis = ageMillis,
                createdAtMillis = createdAtMillis,
                createdAtLocalTime = createdAtMillis?.let(::formatShopLocalTime).orEmpty(),
                sourceTimeZone = sourceTimeZone.id
            )
        }
        val rawCreateTime = createTime?.toString()?.trim()
        // The fallback applies only when create_time is null or blank; a non-blank value that
        // fails to parse is rejected instead of being replaced.
        val canUseFallbackForMessage = createdAtMillis == null &&
            rawCreateTime.isNullOrBlank() &&
            missingCreateTimeFallbackMillis != null
        val effectiveCreatedAtMillis = createdAtMillis
            ?: missingCreateTimeFallbackMillis.takeIf { canUseFallbackForMessage }
            ?: return RealDataPushFreshnessResult(
                accepted = false,
                reason = "missing_or_invalid_create_time",
                sourceTimeZone = sourceTimeZone.id
            )

        val normalizedLocalTime = formatShopLocalTime(effectiveCreatedAtMillis)
        val ageMillis = nowMillis - effectiveCreatedAtMillis
        // Example: now 1000000 and created 800000 give age 200000, which exceeds 120000, so the
        // message is expired; an age of exactly 120000 is still accepted.
        if (ageMillis > MAX_MESSAGE_AGE_MILLIS) {
            return RealDataPushFreshnessResult(
                accepted = false,
                reason = "message_expired",
                ageMillis = ageMillis,
                createdAtMillis = effectiveCreatedAtMillis,
                createdAtLocalTime = normalizedLocalTime,
                sourceTimeZone = sourceTimeZone.id
            )
        }
        // A negative age means the timestamp is ahead of nowMillis; -120000 still passes, -120001
        // does not.
        if (ageMillis < -MAX_MESSAGE_AGE_MILLIS) {
            return RealDataPushFreshnessResult(
                accepted = false,
                reason = "message_time_too_far_in_future",
                ageMillis = ageMillis,
                createdAtMillis = effectiveCreatedAtMillis,
                createdAtLocalTime = normalizedLocalTime,
                sourceTimeZone = sourceTimeZone.id
            )
        }
        // The distinct reason shows the age was measured against the caller's fallback time rather
        // than the message's own create_time.
        return RealDataPushFreshnessResult(
            accepted = true,
            reason = if (canUseFallbackForMessage) {
                "fresh_live_transport_time"
            } else {
                "fresh"
            },
            ageMillis = ageMillis,
            createdAtMillis = effectiveCreatedAtMillis,
            createdAtLocalTime = normalizedLocalTime,
            sourceTimeZone = sourceTimeZone.id
        )
    }

    private fun parseCreateTime(createTime: Any?): ParsedCreateTime? {
        if (createTime is Number) {
            return normalizeEpochMillis(createTime.toLong())?.let {
                ParsedCreateTime(
                    createdAtMillis = it,
                    sourceTimeZone = UTC_TIME_ZONE
                )
            }
        }
        val raw = createTime?.toString()?.trim().orEmpty()
        if (raw.isBlank()) return null
        // Numeric strings take the same epoch path as Number values; zero or negative ones fall
        // through to date parsing, where they match no pattern.
        raw.toLongOrNull()?.let { longValue ->
            normalizeEpochMillis(longValue)?.let {
                return ParsedCreateTime(
                    createdAtMillis = it,
                    sourceTimeZone = UTC_TIME_ZONE
                )
            }
        }

        // Fractions longer than three digits are cut to milliseconds, and a trailing Z or +08:00
        // becomes +0000 or +0800, the form that the Z pattern letter reads.
        val normalized = normalizeIsoTimeZone(normalizeIsoFraction(raw))
        // This check runs on the raw text, so it still sees the original Z or colon offset, and it
        // picks the pattern list that matches.
        val hasZoneInText = raw.endsWith("Z", ignoreCase = true) || Regex("[+-]\\d{2}:?\\d{2}$").containsMatchIn(raw)
        val patterns = if (hasZoneInText) {
            TIME_ZONE_PATTERNS
        } else {
            ZONELESS_TIME_PATTERNS
        }
        // Zoneless strings are read as UTC wall-clock time; strings with an offset are shifted by
        // their own offset.
        val parseTimeZone = UTC_TIME_ZONE
        val parsed = parseDateTime(normalized, patterns, parseTimeZone) ?: return null
        return ParsedCreateTime(
            createdAtMillis = parsed,
            sourceTimeZone = parseTimeZone
        )
    }

    private fun parseDateTime(
        value: String,
        patterns: List<String>,
        timeZone: TimeZone
    ): Long? {
        patterns.forEach { pattern ->
            val format = SimpleDateFormat(pattern, Locale.US).apply {
                this.timeZone = timeZone
                isLenient = false
            }
            val position = ParsePosition(0)
            val date = format.parse(value, position)
            // The whole string must be consumed; leftover text makes this pattern fail, and the
            // next one is tried.
            if (date != null && position.index == value.length) {
                return date.time
            }
        }
        return null
    }

    private fun formatShopLocalTime(utcMillis: Long): String {
        return CoreTimeManager.formatShopDateTime(
            timestampMillis = utcMillis,
            pattern = LOCAL_LOG_TIME_PATTERN,
            locale = Locale.US
        )
    }

    private fun normalizeEpochMillis(value: Long): Long? {
        // Zero and negative values yield null, which the callers treat as unparsed.
        if (value <= 0L) return null
        return if (value < EPOCH_MILLIS_THRESHOLD) value * 1000L else value
    }

    private fun normalizeIsoFraction(value: String): String {
        // Only a fraction at the end of the string, or just before a Z or offset, is trimmed to
        // three digits.
        return value.replace(Regex("(\\.\\d{3})\\d+(?=$|Z$|[+-]\\d{2}:?\\d{2}$)"), "$1")
    }

    private fun normalizeIsoTimeZone(value: String): String {
        return when {
            value.endsWith("Z", ignoreCase = true) -> value.dropLast(1) + "+0000"
            // Only the colon form is rewritten; an offset such as +0800 already suits the
            // patterns.
            Regex("[+-]\\d{2}:\\d{2}$").containsMatchIn(value) -> value.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
            else -> value
        }
    }

    private val UTC_TIME_ZONE: TimeZone = TimeZone.getTimeZone("UTC")

    private val ZONELESS_TIME_PATTERNS = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss.SSS"
    )

    private val TIME_ZONE_PATTERNS = listOf(
        "yyyy-MM-dd HH:mm:ssZ",
        "yyyy-MM-dd HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    )

    private data class ParsedCreateTime(
        val createdAtMillis: Long,
        val sourceTimeZone: TimeZone
    )
}
