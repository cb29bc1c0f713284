/*
 * Works out the time window of one business day for settlement and tests event timestamps against
 * it. The current day comes from the shop's business-time snapshot when a window resolves from it.
 * Otherwise it falls back to midnight-to-midnight in the shop time zone. A different requested
 * date is read from the business-time history, and its inclusive end second is turned into an
 * exclusive bound. The shop scope token is re-checked after the remote loads so that a shop switch
 * aborts the result. Event times are parsed as UTC, while window bounds are computed in the shop
 * zone.
 */
package com.selvero.xyxpos.pos.handover

import java.util.TimeZone
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRecordSnapshot
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.businesstime.resolveShopBusinessDayWindow
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Holds a half-open window: startAtMillis is inclusive and endAtMillisExclusive is not.
 */
internal data class DailySettlementScope(
    val businessDate: String,
    val startAtMillis: Long,
    val endAtMillisExclusive: Long,
    val timeZone: TimeZone
) {
    /**
     * Null, blank or unparseable times return false. With start 1000 and end 2000, the value 1999
     * is inside and 2000 is outside.
     */
    fun containsEventTime(rawTime: String?): Boolean {
        val value = parseDailySettlementTimeMillis(rawTime) ?: return false
        return value >= startAtMillis && value < endAtMillisExclusive
    }
}

private val DAILY_SETTLEMENT_TIME_PATTERNS = listOf(
    "yyyy-MM-dd HH:mm:ss",
    "yyyy/MM/dd HH:mm:ss",
    "dd/MM/yyyy HH:mm:ss"
)

internal suspend fun resolveCurrentDailySettlementScope(
    nowMillis: Long = System.currentTimeMillis(),
    businessDate: String? = null
): DailySettlementScope {
    val shopScopeToken = ShopDataScope.captureToken()
    val shopInfo = ShopInfoManager.loadShopInfo()
    // Fails when shop info is missing or belongs to a shop other than the one the token was
    // captured for.
    require(shopInfo != null && shopInfo.id == shopScopeToken.shopId) { "日结门店资料与当前绑定门店不匹配" }
    val shopTimezone = shopInfo?.timeZone
    val businessTimeSnapshot = ShopBusinessTimeRepository.refreshOrLoadCached(shopScopeToken)
    ShopDataScope.requireUnchanged(shopScopeToken)
    val rangeScope = resolveDailySettlementScope(
        nowMillis = nowMillis,
        businessTimeSnapshot = businessTimeSnapshot,
        timeZoneId = shopTimezone
    )
    // With no date requested, or when the request matches the current window's date, the current
    // window is returned without a history lookup.
    if (businessDate == null) {
        return rangeScope
    }
    if (businessDate == rangeScope.businessDate) {
        return rangeScope
    }

    val detail = ShopBusinessTimeRepository.loadHistoryDetail(
        date = businessDate,
        token = shopScopeToken
    )
    val timeZone = CoreTimeManager.resolveShopTimeZone(shopTimezone)
    // Both history bounds use only the dash pattern in the shop zone, and requireNotNull throws if
    // either cannot be parsed. An end of 23:59:59 becomes the following midnight as the exclusive
    // bound.
    val startAtMillis = requireNotNull(parseCurrentDailySettlementTime(timeZone, detail.startTime))
    // The recorded end time is inclusive to the second.
    val endAtMillisExclusive = requireNotNull(parseCurrentDailySettlementTime(timeZone, detail.endTime)) + 1_000L
    ShopDataScope.requireUnchanged(shopScopeToken)
    return DailySettlementScope(
        businessDate = businessDate,
        startAtMillis = startAtMillis,
        endAtMillisExclusive = endAtMillisExclusive,
        timeZone = timeZone
    )
}

private fun parseCurrentDailySettlementTime(
    timeZone: TimeZone,
    rawTime: String
): Long? {
    return CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        value = rawTime,
        patterns = listOf("yyyy-MM-dd HH:mm:ss"),
        timeZone = timeZone,
        locale = Locale.US,
        acceptDateOnly = false,
        inheritTimeFromAnchor = true
    )?.time
}

internal fun resolveDailySettlementScope(
    nowMillis: Long,
    businessTimeSnapshot: ShopBusinessTimeRecordSnapshot?,
    timeZoneId: String?
): DailySettlementScope {
    val timeZone = CoreTimeManager.resolveShopTimeZone(timeZoneId)
    // The window is null when there is no snapshot or when the resolver returns none; either case
    // triggers the midnight fallback.
    val window = businessTimeSnapshot?.let {
        resolveShopBusinessDayWindow(
            it,
            nowMillis,
            timeZone
        )
    }
    val startCalendar: Calendar
    val endCalendar: Calendar
    val businessDate: String
    if (window != null) {
        startCalendar = Calendar.getInstance(timeZone).apply { timeInMillis = window.startAtMillis }
        endCalendar = Calendar.getInstance(timeZone).apply { timeInMillis = window.endAtMillisExclusive }
        businessDate = window.businessDate
    } else {
        // Example: a now of 15:30 shop-local time gives a start of 00:00 on that same day.
        startCalendar = Calendar.getInstance(timeZone).apply {
            timeInMillis = nowMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Adding one calendar day, rather than a fixed 24 hours, keeps the end at local midnight.
        // On a daylight-saving change the window can therefore span 23 or 25 hours.
        endCalendar = (startCalendar.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }
        // The date label is taken from the start instant in the shop zone.
        businessDate = formatDailySettlementDate(startCalendar.time, timeZone)
    }
    val startAtMillis = startCalendar.timeInMillis
    val endAtMillisExclusive = endCalendar.timeInMillis
    return DailySettlementScope(
        businessDate = businessDate,
        startAtMillis = startAtMillis,
        endAtMillisExclusive = endAtMillisExclusive,
        timeZone = timeZone
    )
}

/**
 * The input is trimmed first, and blank input returns null. Parsing is done in UTC, so the result
 * is an epoch value that is compared directly against the window bounds.
 */
fun parseDailySettlementTimeMillis(rawTime: String?): Long? {
    val value = rawTime.orEmpty().trim()
    if (value.isBlank()) {
        return null
    }
    return CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        value = value,
        patterns = DAILY_SETTLEMENT_TIME_PATTERNS,
        timeZone = CoreTimeManager.utcTimeZone(),
        locale = Locale.US,
        acceptDateOnly = false,
        inheritTimeFromAnchor = true
    )?.time
}

/**
 * Formats the date in the given zone so the label matches the local calendar day rather than the
 * UTC one.
 */
private fun formatDailySettlementDate(date: Date, timeZone: TimeZone): String {
    return CoreDateTimeFormatter.formatInTimeZone(
        date = date,
        pattern = "yyyy-MM-dd",
        timeZone = timeZone,
        locale = Locale.US
    )
}
