package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.util.TimeZone

private const val STORE_ORDER_QUERY_WINDOW_DAY_MILLIS = 24L * 60L * 60L * 1000L

internal fun storeOrderQueryWindowToken(epochMillis: Long, timeZone: TimeZone): Long {
    // Shifting by the shop's offset makes the token change at local midnight.
    val localTime = epochMillis + timeZone.getOffset(epochMillis)
    // Kotlin division truncates toward zero, so negative times are rounded down by hand: localTime
    // -1 gives token -1, not 0.
    return if (localTime >= 0L) {
        localTime / STORE_ORDER_QUERY_WINDOW_DAY_MILLIS
    } else {
        (localTime - STORE_ORDER_QUERY_WINDOW_DAY_MILLIS + 1L) / STORE_ORDER_QUERY_WINDOW_DAY_MILLIS
    }
}

internal fun currentStoreOrderQueryWindowToken(): Long {
    return storeOrderQueryWindowToken(
        epochMillis = System.currentTimeMillis(),
        timeZone = CoreTimeManager.currentShopTimeZone(),
    )
}

internal fun currentStoreOrderPricingRevision(): Long {
    return OrderSyncBridge.currentMasterDataRevision() +
        OrderSyncBridge.currentSettlementConfigRevision()
}
