/*
 * Only business-date filters are changed. Padded separators are normalised first, then each bound
 * keeps the text before its first space, so "A 10:00 - B 09:00" becomes "A - B". Text without a
 * separator is returned unchanged.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderTimeType

internal fun formatStoreOrderDateRangeForTimeType(
    text: String,
    timeType: StoreOrderTimeType,
): String {
    if (timeType != StoreOrderTimeType.BUSINESS_DATE) return text

    val parts =
        text
            .replace("  -  ", " - ")
            .split(" - ", limit = 2)
    if (parts.size != 2) return text
    // Business dates show only the date part of each bound.
    return parts.joinToString(" - ") { part -> part.trim().substringBefore(' ') }
}
