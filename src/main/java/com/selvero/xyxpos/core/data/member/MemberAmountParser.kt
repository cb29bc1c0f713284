/*
 * Converts loosely typed JSON amounts to BigDecimal, or null when unparsable.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

object MemberAmountParser {
    fun parse(value: Any?): BigDecimal? = when (value) {
        null -> null
        is BigDecimal -> value
        is Number -> value.toString().toBigDecimalOrNull()
        is String -> value.trim().toBigDecimalOrNull()
        else -> null
    }
}
