/*
 * Resolves the shop's current business day for display. It feeds nowMillis to
 * OrderBillingDateCalculator as if it were an order time, then re-renders the "yyyy-MM-dd" result
 * with the caller's pattern and locale. A null at any step means no text.
 */
package com.selvero.xyxpos.core.data.businesstime

import com.selvero.xyxpos.core.util.CoreDateTimeFormatter

import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 统一输出门店营业日显示文本。
 */
fun formatShopBusinessDay(
    snapshot: ShopBusinessTimeRecordSnapshot?,
    shopId: Long,
    shopTimeZoneId: String?,
    nowMillis: Long,
    pattern: String,
    locale: Locale,
): String? {
    val businessDate = resolveShopBusinessDay(snapshot, shopId, shopTimeZoneId, nowMillis)
        ?: return null
    return formatBusinessDate(businessDate, pattern, locale)
}

internal fun resolveShopBusinessDay(
    snapshot: ShopBusinessTimeRecordSnapshot?,
    shopId: Long,
    shopTimeZoneId: String?,
    nowMillis: Long,
): String? {
    // Returns null if the snapshot is missing, belongs to another shop, or the shopId is not
    // positive.
    if (snapshot == null || snapshot.shopId != shopId || shopId <= 0L) return null
    val zoneId = shopTimeZoneId?.takeIf { it.isNotBlank() } ?: return null
    val shopTimeZone = TimeZone.getTimeZone(zoneId)
    // TimeZone.getTimeZone returns GMT for unknown IDs. Comparing the returned id rejects
    // misspelled zones instead of silently treating them as GMT.
    if (shopTimeZone.id != zoneId) return null
    return OrderBillingDateCalculator.calculate(
        createAtMillis = nowMillis,
        details = snapshot.details,
        shopTimeZone = shopTimeZone,
    )
}

fun formatBusinessDate(
    businessDate: String,
    pattern: String,
    locale: Locale,
): String? {
    // Parsing and formatting both use UTC, so the date cannot shift by an offset. Unparseable
    // input returns null.
    val sourceZone = TimeZone.getTimeZone("UTC")
    val parsed = CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        value = businessDate,
        patterns = listOf("yyyy-MM-dd"),
        timeZone = sourceZone,
        locale = Locale.US,
        allowLegacyLiterals = false,
        lenient = true,
    ) ?: return null
    return CoreDateTimeFormatter.formatInTimeZone(
        date = parsed,
        pattern = pattern,
        timeZone = sourceZone,
        locale = locale,
        allowLegacyLiterals = false,
    )
}
