/*
 * Enforces a 15-second cooldown between manual pickup calls, and passes the seconds still to wait
 * through an exception message that failureSeconds parses back.
 */
package com.selvero.xyxpos.core.pickup

object PickupManualCallPolicy {
    const val INTERVAL_MILLIS = 15_000L

    fun remainingMillis(lastCalledAt: Long, now: Long): Long {
        // A zero or negative lastCalledAt, or a clock behind it, means no wait.
        if (lastCalledAt <= 0L || now < lastCalledAt) return 0L
        return (INTERVAL_MILLIS - (now - lastCalledAt)).coerceAtLeast(0L)
    }

    fun remainingSeconds(lastCalledAt: Long, now: Long): Int =
        ((remainingMillis(lastCalledAt = lastCalledAt, now = now) + 999L) / 1000L).toInt()

    fun requireAllowed(lastCalledAt: Long, now: Long) {
        val seconds = remainingSeconds(lastCalledAt = lastCalledAt, now = now)
        check(seconds == 0) { "PICKUP_CALL_COOLDOWN:$seconds" }
    }

    // Reads the remaining cooldown seconds back out of a requireAllowed failure message.
    fun failureSeconds(message: String?): Int? {
        return message
            ?.substringAfter(ERROR_CODE + ":", missingDelimiterValue = "")
            ?.takeWhile(Char::isDigit)
            ?.toIntOrNull()
            ?.takeIf { it in 1..15 }
    }

    private const val ERROR_CODE = "PICKUP_CALL_COOLDOWN"
}
