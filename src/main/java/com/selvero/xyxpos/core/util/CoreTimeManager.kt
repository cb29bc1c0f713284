package com.selvero.xyxpos.core.util

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Time zones and the app's time texts. Three kinds of text are used:
 * - storage time: "yyyy-MM-dd HH:mm:ss" in UTC, as kept in the database;
 * - UTC time: the backend's date-time texts, read by [CoreDateTimeFormatter.parseUtcDateTimeOrNull];
 * - shop time: wall time in the shop's time zone, for display and business days.
 * The shop's zone comes from its shop info; until one is known the device's zone is used.
 */
object CoreTimeManager {
    private const val DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"
    private val UTC: TimeZone = TimeZone.getTimeZone("UTC")

    private val _shopTimeZoneIdState = MutableStateFlow(TimeZone.getDefault().id)
    val shopTimeZoneIdState: StateFlow<String> = _shopTimeZoneIdState.asStateFlow()

    /** A null, blank or unknown id resets to the device's zone, as before any shop was known. */
    fun updateShopTimeZoneId(timeZoneId: String?) {
        _shopTimeZoneIdState.value = resolveShopTimeZone(timeZoneId).id
    }

    /** The zone named by [timeZoneId]; a blank or unknown id gives the device's zone. */
    fun resolveShopTimeZone(timeZoneId: String?): TimeZone {
        val id = timeZoneId?.trim().orEmpty()
        if (id.isEmpty()) return TimeZone.getDefault()
        val zone = TimeZone.getTimeZone(id)
        // An unknown id comes back as GMT, which is only right when GMT was asked for.
        return if (zone.id == "GMT" && !id.startsWith("GMT") && id != "UTC") TimeZone.getDefault() else zone
    }

    fun currentShopTimeZone(): TimeZone = TimeZone.getTimeZone(_shopTimeZoneIdState.value)

    fun currentShopTimeZoneId(): String = _shopTimeZoneIdState.value

    fun utcTimeZone(): TimeZone = UTC

    fun currentTimeMillis(): Long = System.currentTimeMillis()

    fun formatShopDateTime(
        timestampMillis: Long,
        pattern: String = DATE_TIME_PATTERN,
        locale: Locale = Locale.US,
    ): String = CoreDateTimeFormatter.formatInTimeZone(Date(timestampMillis), pattern, currentShopTimeZone(), locale)

    fun currentShopDateTime(): String = formatShopDateTime(currentTimeMillis())

    /** Shop wall time "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd HH:mm") to epoch milliseconds. */
    fun parseShopDateTime(text: String?): Long? = text?.let {
        CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
            value = it,
            patterns = listOf(DATE_TIME_PATTERN, "yyyy-MM-dd HH:mm"),
            timeZone = currentShopTimeZone(),
            rejectTrailingText = true,
        )?.time
    }

    fun formatUtcDateTime(
        timestampMillis: Long,
        pattern: String = DATE_TIME_PATTERN,
        locale: Locale = Locale.US,
    ): String = CoreDateTimeFormatter.formatInTimeZone(Date(timestampMillis), pattern, UTC, locale)

    fun parseUtcDateTimeMillis(text: String?): Long? =
        text?.takeIf { it.isNotBlank() }?.let(CoreDateTimeFormatter::parseUtcDateTimeOrNull)?.time

    fun formatStorageDateTime(timestampMillis: Long): String = formatUtcDateTime(timestampMillis)

    fun currentStorageDateTime(): String = formatStorageDateTime(currentTimeMillis())

    fun parseStorageDateTimeMillis(text: String?): Long? = parseUtcDateTimeMillis(text)

    /** A backend time as storage time; null when blank or unreadable. */
    fun utcDateTimeToStorage(text: String?): String? = parseUtcDateTimeMillis(text)?.let(::formatStorageDateTime)

    /** A storage time as shop time; null when blank or unreadable. */
    fun storageDateTimeToShop(text: String?): String? = parseStorageDateTimeMillis(text)?.let { formatShopDateTime(it) }

    /** A backend time as shop time; null when blank or unreadable. */
    fun utcDateTimeToShop(text: String?): String? = parseUtcDateTimeMillis(text)?.let { formatShopDateTime(it) }

    /** An order's timestamp: epoch milliseconds (or seconds) as digits, or a backend time text. */
    fun parseOrderTimestampToShopMs(timestamp: String?): Long? {
        val text = timestamp?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (text.all(Char::isDigit)) {
            val value = text.toLongOrNull() ?: return null
            return if (text.length <= EPOCH_SECONDS_DIGITS) value * 1000L else value
        }
        return parseUtcDateTimeMillis(text)
    }

    /**
     * Whole shop days up to the end of today: [days] days ending with today or, without
     * [includeToday], the [days] full days before today and today as well.
     */
    fun buildRecentShopDayRange(days: Int, includeToday: Boolean): LongRange {
        val startOfToday = Calendar.getInstance(currentShopTimeZone()).apply {
            timeInMillis = currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val end = (startOfToday.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }
        val start = (startOfToday.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -days.coerceAtLeast(1) + if (includeToday) 1 else 0) }
        return start.timeInMillis until end.timeInMillis
    }

    private const val EPOCH_SECONDS_DIGITS = 10
}
