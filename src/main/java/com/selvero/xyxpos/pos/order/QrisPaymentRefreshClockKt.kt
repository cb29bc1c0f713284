/*
 * Counts the whole seconds left in a 60-second QRIS refresh window measured from its creation
 * time.
 */
@file:JvmName("QrisPaymentRefreshClockKt")

package com.selvero.xyxpos.pos.order

internal const val QRIS_PAYMENT_REFRESH_INTERVAL_MILLIS: Long = 60_000L

/**
 * 剩余毫秒数向上取整为秒。
 */
internal fun qrisPaymentRefreshSecondsRemaining(
    createdAtMillis: Long,
    nowMillis: Long,
): Int {
    val remainingMillis = (createdAtMillis + QRIS_PAYMENT_REFRESH_INTERVAL_MILLIS - nowMillis)
        .coerceAtLeast(0L)
    if (remainingMillis == 0L) {
        return 0
    }

    // Adding 999 rounds up: 1 ms left gives 1, and 59,001 ms gives 60.
    return ((remainingMillis + 999L) / 1_000L).toInt()
}
