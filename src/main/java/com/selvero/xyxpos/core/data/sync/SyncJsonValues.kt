/*
 * Strict number and boolean conversion for sync JSON. Integral values are accepted, and any value
 * that would need rounding, truncation or parsing from text is rejected with
 * IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.sync

import java.math.BigDecimal

internal object SyncJsonValues {
    /**
     * Double and Float are rejected even when whole, so 3.0 fails. Other Number types, such as
     * BigDecimal, go through longValueExact: 2.0 gives 2, while 1.5 or anything beyond Long range
     * fails.
     */
    fun long(value: Any?, field: String): Long? {
        return when (value) {
            null -> null
            is Long -> value
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Double, is Float -> throw invalid(field, value)
            is Number -> exact(field, value) { BigDecimal(value.toString()).longValueExact() }
            else -> throw invalid(field, value)
        }
    }

    /**
     * Reuses long, then range-checks: 3000000000 passes long but fails here.
     */
    fun integer(value: Any?, field: String): Int? =
        long(value, field)?.let { number ->
            require(number in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
                "Invalid sync integer field=$field value=$value"
            }
            number.toInt()
        }

    fun boolean(value: Any?, field: String): Boolean? {
        require(value == null || value is Boolean) { "Invalid sync boolean field=$field value=$value" }
        return value as? Boolean
    }

    /**
     * Rewraps conversion errors as the same IllegalArgumentException type that the other
     * rejections use.
     */
    private inline fun <T> exact(field: String, value: Any?, block: () -> T): T = try {
        block()
    } catch (e: ArithmeticException) {
        throw invalid(field, value, e)
    } catch (e: NumberFormatException) {
        throw invalid(field, value, e)
    }

    private fun invalid(field: String, value: Any?, cause: Throwable? = null): IllegalArgumentException =
        IllegalArgumentException("Invalid sync number field=$field value=$value", cause)
}
