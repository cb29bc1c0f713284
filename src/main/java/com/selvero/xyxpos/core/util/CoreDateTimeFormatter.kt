package com.selvero.xyxpos.core.util

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date formatting and parsing with an explicit time zone. A fresh formatter is made per call, so
 * everything here is thread-safe.
 *
 * allowLegacyLiterals accepts older patterns that write the ISO separator T unquoted
 * ("yyyy-MM-ddTHH:mm:ss"); with it off the pattern is used exactly as written.
 */
object CoreDateTimeFormatter {
    private val UTC: TimeZone = TimeZone.getTimeZone("UTC")
    private val FRACTION = Regex("(:\\d{2})\\.(\\d+)")
    private val UTC_PATTERNS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd",
    )

    /** Formats in the device's default time zone. */
    fun format(date: Date, pattern: String, locale: Locale = Locale.US): String =
        formatInTimeZone(date, pattern, TimeZone.getDefault(), locale)

    fun formatInTimeZone(
        date: Date,
        pattern: String,
        timeZone: TimeZone,
        locale: Locale = Locale.US,
        allowLegacyLiterals: Boolean = true,
    ): String = formatter(pattern, timeZone, locale, allowLegacyLiterals, lenient = false).format(date)

    /**
     * The first of [patterns] that parses [value], or null. With [rejectTrailingText] a pattern
     * must consume the whole text. [normalizeFraction] cuts or pads fractional seconds to three
     * digits first, so "10:00:00.123456" reads as 123 ms. With [acceptDateOnly], a text holding
     * only the date part of a pattern that has a time part ("2024-01-02" for
     * "yyyy-MM-dd HH:mm:ss") also parses when no pattern matches whole; it then keeps the time of
     * day of the parser's anchor, the start of that day, with [inheritTimeFromAnchor], or else
     * reads as the last millisecond of that day.
     */
    fun parseFirstOrNullInTimeZone(
        value: String,
        patterns: List<String>,
        timeZone: TimeZone,
        locale: Locale = Locale.US,
        allowLegacyLiterals: Boolean = true,
        lenient: Boolean = false,
        rejectTrailingText: Boolean = false,
        normalizeFraction: Boolean = false,
        acceptDateOnly: Boolean = false,
        inheritTimeFromAnchor: Boolean = true,
    ): Date? {
        val text = value.trim().let { if (normalizeFraction) normalizeFraction(it) else it }
        if (text.isEmpty()) return null
        fun parse(pattern: String, wholeText: Boolean): Date? {
            val position = ParsePosition(0)
            val parsed = try {
                formatter(pattern, timeZone, locale, allowLegacyLiterals, lenient).parse(text, position)
            } catch (error: IllegalArgumentException) {
                null
            }
            return parsed?.takeIf { !wholeText || position.index == text.length }
        }
        for (pattern in patterns) {
            parse(pattern, rejectTrailingText)?.let { return it }
        }
        if (!acceptDateOnly) return null
        for (pattern in patterns) {
            val day = datePartOf(pattern)?.let { parse(it, wholeText = true) } ?: continue
            if (inheritTimeFromAnchor) return day
            return Calendar.getInstance(timeZone).apply {
                time = day
                add(Calendar.DAY_OF_MONTH, 1)
                add(Calendar.MILLISECOND, -1)
            }.time
        }
        return null
    }

    /** The pattern before its first unquoted time field, without the separator; null without one. */
    private fun datePartOf(pattern: String): String? {
        var quoted = false
        pattern.forEachIndexed { index, char ->
            if (char == '\'') quoted = !quoted
            if (!quoted && char in TIME_FIELDS) return pattern.substring(0, index).trimEnd(' ', 'T', '\'').ifEmpty { null }
        }
        return null
    }

    /**
     * Reads a backend date-time: wall time in UTC unless the text names its own offset, with or
     * without T, fractional seconds or time; 13 digits are read as epoch milliseconds.
     */
    fun parseUtcDateTimeOrNull(text: String): Date? {
        val trimmed = text.trim()
        if (trimmed.length == EPOCH_MILLIS_DIGITS && trimmed.all(Char::isDigit)) return Date(trimmed.toLong())
        return parseFirstOrNullInTimeZone(
            value = trimmed,
            patterns = UTC_PATTERNS,
            timeZone = UTC,
            rejectTrailingText = true,
            normalizeFraction = true,
        )
    }

    private fun normalizeFraction(text: String): String =
        FRACTION.replace(text) { match -> "${match.groupValues[1]}.${match.groupValues[2].take(3).padEnd(3, '0')}" }

    private fun formatter(
        pattern: String,
        timeZone: TimeZone,
        locale: Locale,
        allowLegacyLiterals: Boolean,
        lenient: Boolean,
    ) = SimpleDateFormat(if (allowLegacyLiterals) quoteBareSeparator(pattern) else pattern, locale).apply {
        this.timeZone = timeZone
        isLenient = lenient
    }

    /** Quotes a T that stands unquoted between date and time. */
    private fun quoteBareSeparator(pattern: String): String {
        val result = StringBuilder()
        var quoted = false
        for (char in pattern) {
            if (char == '\'') quoted = !quoted
            if (!quoted && char == 'T') result.append("'T'") else result.append(char)
        }
        return result.toString()
    }

    private const val EPOCH_MILLIS_DIGITS = 13
    private const val TIME_FIELDS = "HhKkmsSa"
}
