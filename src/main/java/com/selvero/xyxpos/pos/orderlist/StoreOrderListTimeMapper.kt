/*
 * Turns raw order time strings into filter millis and display texts, and keeps every result per
 * raw string in four maps for as long as the instance lives. date and dateTime both go through
 * displayTime, which reuses millis, so each string is parsed at most once.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.util.CoreTimeManager

internal class StoreOrderListTimeMapper {
    private val parsedTimes = HashMap<String, Long?>()
    private val displayTimes = HashMap<String, String>()
    private val dateTimes = HashMap<String, String>()
    private val dates = HashMap<String, String>()

    fun millis(rawText: String?): Long? {
        if (rawText.isNullOrBlank()) return null
        // 解析失败的 null 结果也缓存，避免重复解析
        if (!parsedTimes.containsKey(rawText)) {
            parsedTimes[rawText] = parseStoreOrderFilterMillis(rawText)
        }
        return parsedTimes[rawText]
    }

    fun dateTime(rawText: String?): String {
        if (rawText.isNullOrBlank()) return "--"
        // Text with no time token skips parsing and goes to formatDateTimeText; otherwise the
        // shop-formatted display time is reformatted.
        return dateTimes[rawText] ?: run {
            rawText
                .takeIf { extractTimeToken(it) == null }
                ?.let { formatDateTimeText(it) }
                ?: formatStoreOrderDisplayDateTime(displayTime(rawText))
        }.also { dateTimes[rawText] = it }
    }

    fun date(rawText: String?): String {
        if (rawText.isNullOrBlank()) return "--"
        return dates[rawText] ?: formatStoreOrderDisplayDate(displayTime(rawText)).also {
            dates[rawText] = it
        }
    }

    private fun displayTime(rawText: String): String {
        return displayTimes[rawText] ?: run {
            if (extractTimeToken(rawText) == null) {
                rawText.trim()
            } else {
                // If parsing fails, the trimmed raw text is used, so the cache still gets an
                // entry.
                millis(rawText)
                    ?.let { CoreTimeManager.formatShopDateTime(it) }
                    ?: rawText.trim()
            }
        }.also { displayTimes[rawText] = it }
    }
}
