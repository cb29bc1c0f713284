package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderAggregatePaymentStatus
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDiningType
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderSource
import java.math.BigDecimal
import java.util.Calendar
import java.util.Locale
import kotlin.ranges.LongRange
import kotlin.text.Regex

private val STORE_ORDER_DATE_PATTERNS = listOf("yyyy-MM-dd")
private val STORE_ORDER_STORAGE_DATE_REGEX = Regex("""(\d{4})-(\d{2})-(\d{2})""")
private val STORE_ORDER_DISPLAY_DATE_REGEX = Regex("""(\d{2})/(\d{2})/(\d{4})""")
private val STORE_ORDER_TIME_REGEX = Regex("""(\d{2}:\d{2}(?::\d{2})?)""")

private fun OrderInfoEntity.resolveStoreOrderSource(): StoreOrderSource {
    // A missing or unrecognised source maps to ALL rather than failing.
    return when (ShopScanConfigSource.fromValue(orderSource) ?: return StoreOrderSource.ALL) {
        ShopScanConfigSource.CASHIER -> StoreOrderSource.POS
        ShopScanConfigSource.WAITER -> StoreOrderSource.PAD_ORDERING
        ShopScanConfigSource.SELF -> StoreOrderSource.KIOSK
        ShopScanConfigSource.SCAN -> StoreOrderSource.MOBILE_ORDERING
    }
}

private fun OrderInfoEntity.resolveOrderSourceLabelResId(): Int {
    return resolveStoreOrderSourceResId(orderSource)
}

private fun resolveStoreOrderSourceResId(rawSource: String?): Int {
    return when (ShopScanConfigSource.fromValue(rawSource) ?: return R.string.core_common_all_sources) {
        ShopScanConfigSource.CASHIER -> com.selvero.xyxpos.pos.R.string.pos_ui_front_pos
        ShopScanConfigSource.WAITER -> R.string.core_common_pad_orders
        ShopScanConfigSource.SELF -> R.string.core_common_self_order_kiosk
        ShopScanConfigSource.SCAN -> R.string.core_common_mobile_orders
    }
}

// Orders whose dates cannot be read are treated as within the range.
fun OrderInfoEntity.isWithinRecentStoreOrderRange(
    recentRange: LongRange = buildRecentStoreOrderRange(),
): Boolean {
    // A non-blank billingDate always decides the result, and an unreadable one counts as in range
    // without falling back to the timestamps below.
    billingDate?.takeIf(String::isNotBlank)?.let { businessDate ->
        val normalizedDate = extractDateToken(businessDate) ?: return@isWithinRecentStoreOrderRange true
        val businessTimeMillis = CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
            normalizedDate,
            STORE_ORDER_DATE_PATTERNS,
            CoreTimeManager.currentShopTimeZone(),
            Locale.US,
            false,
            true,
        )?.time ?: return@isWithinRecentStoreOrderRange true
        return businessTimeMillis in recentRange
    }

    // Without a billing date, the first present of createTime, updateTime and settleTime is used,
    // and if none can be parsed the order counts as in range.
    val orderTime = createTime ?: updateTime ?: settleTime ?: return true
    val timestampMs = CoreTimeManager.parseStorageDateTimeMillis(orderTime) ?: return true
    return timestampMs in recentRange
}

// From the start of the day 29 days ago to the end of today, in the shop's time zone.
private fun buildRecentStoreOrderRange(): LongRange {
    val startCalendar = Calendar.getInstance(CoreTimeManager.currentShopTimeZone()).apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // Going back 29 days from today gives 30 calendar days including today, so today and the
        // 29 days before it all pass.
        add(Calendar.DAY_OF_YEAR, -29)
    }

    val endCalendar = Calendar.getInstance(CoreTimeManager.currentShopTimeZone()).apply {
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
        set(Calendar.MILLISECOND, 999)
    }

    // Both ends are inclusive, so an order at exactly midnight 29 days ago or at 23:59:59.999
    // today is kept.
    return startCalendar.timeInMillis..endCalendar.timeInMillis
}

private fun OrderInfoEntity.resolveDiningTypeLabel(): String {
    return when (OrderType.fromValue(orderType) ?: return "店内订单") {
        OrderType.DINE_IN,
        OrderType.NO_TABLE_IN,
        -> "堂食"
        OrderType.TAKE_OUT -> "外带"
    }
}

private fun OrderInfoEntity.resolveStoreOrderDiningType(): StoreOrderDiningType? {
    return when (OrderType.fromValue(orderType) ?: return null) {
        OrderType.DINE_IN,
        OrderType.NO_TABLE_IN,
        -> StoreOrderDiningType.DINE_IN
        OrderType.TAKE_OUT -> StoreOrderDiningType.TAKEAWAY
    }
}

private fun OrderInfoEntity.resolveDiningTypeLabelResId(): Int {
    return when (OrderType.fromValue(orderType) ?: return com.selvero.xyxpos.pos.R.string.pos_in_store_orders) {
        OrderType.DINE_IN,
        OrderType.NO_TABLE_IN,
        -> R.string.core_common_dine_in
        OrderType.TAKE_OUT -> R.string.core_common_takeaway
    }
}

private fun OrderAggregatePaymentStatus.resolvePaymentStatusLabelResId(): Int {
    return when (this) {
        OrderAggregatePaymentStatus.PAID -> R.string.core_common_paid_2
        OrderAggregatePaymentStatus.PARTIALLY_PAID -> R.string.core_paying
        OrderAggregatePaymentStatus.UNPAID -> com.selvero.xyxpos.pos.R.string.pos_ui_unpaid
        OrderAggregatePaymentStatus.REFUNDED -> com.selvero.xyxpos.pos.R.string.pos_ui_unpaid
    }
}

fun formatDateTimeText(rawText: String?): String {
    // Null or blank input shows "--". Otherwise the text is shifted to shop time and then
    // reordered for display.
    return rawText?.takeIf(String::isNotBlank)?.let(::toShopDisplayTimeText)?.let(::formatStoreOrderDisplayDateTime) ?: "--"
}

fun formatStoreOrderDisplayDateTime(displayText: String): String {
    // Text without a yyyy-MM-dd date is returned unchanged. A found time is kept exactly as
    // matched, with or without seconds.
    val dateToken = extractDateToken(displayText) ?: return displayText
    val timeToken = extractTimeToken(displayText)
    return when {
        timeToken == null -> formatDateToken(dateToken)
        else -> "${formatDateToken(dateToken)} $timeToken"
    }
}

private fun formatDateText(rawText: String?): String {
    // Only text that carries a time is shifted to the shop time zone, so a bare date keeps its
    // stored day.
    val normalized = if (rawText != null && extractTimeToken(rawText) != null) {
        toShopDisplayTimeText(rawText)
    } else {
        rawText
    }
    return formatStoreOrderDisplayDate(normalized)
}

fun formatStoreOrderDisplayDate(displayText: String?): String {
    val dateToken = extractDateToken(displayText) ?: return "--"
    return formatDateToken(dateToken)
}

private fun toShopDisplayTimeText(text: String?): String {
    val normalized = text?.trim()?.takeIf(String::isNotBlank) ?: return ""
    // If the storage-to-shop conversion fails, the trimmed input is shown as it came.
    return CoreTimeManager.storageDateTimeToShop(normalized) ?: normalized
}

private fun formatCurrency(amount: BigDecimal): String {
    return CoreMoneyFormatter.format(amount)
}

private fun extractDateToken(rawText: String?): String? {
    // Slashes become dashes so yyyy/MM/dd text also matches, while dd/MM/yyyy text yields no
    // four-digit year before a dash and returns null.
    val normalized = rawText?.takeIf(String::isNotBlank)?.trim()?.replace('/', '-') ?: return null
    return STORE_ORDER_STORAGE_DATE_REGEX.find(normalized)?.value
}

// Turns a dd/MM/yyyy date into yyyy-MM-dd.
private fun extractDisplayDateToken(rawText: String?): String? {
    val normalized = rawText?.takeIf(String::isNotBlank)?.trim() ?: return null
    val match = STORE_ORDER_DISPLAY_DATE_REGEX.find(normalized) ?: return null
    return "${match.groupValues[3]}-${match.groupValues[2]}-${match.groupValues[1]}"
}

fun extractTimeToken(rawText: String?): String? {
    val normalized = rawText?.takeIf(String::isNotBlank)?.trim() ?: return null
    return STORE_ORDER_TIME_REGEX.find(normalized)?.value
}

// Turns a yyyy-MM-dd date into dd/MM/yyyy.
private fun formatDateToken(dateToken: String): String {
    val parts = dateToken.split("-")
    // Any token that does not split into exactly three parts is returned untouched.
    if (parts.size != 3) {
        return dateToken
    }
    return "${parts[2]}/${parts[1]}/${parts[0]}"
}
