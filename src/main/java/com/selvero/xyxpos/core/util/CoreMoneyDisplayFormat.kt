/*
 * Formats canonical decimal text for display. It puts the format's grouping separator before every
 * third integer digit and swaps in its decimal separator.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.shop.ShopCurrencyFormat

/**
 * Never casts or converts the canonical text. Grouping is a presentation concern only.
 */
fun formatMoneyDisplayNumber(
    canonical: String,
    format: ShopCurrencyFormat,
): String {
    if (format == ShopCurrencyFormat.PLAIN) return canonical
    val fraction = canonical.indexOf('.').let { if (it < 0) canonical.length else it }
    val groupFrom = if (canonical.startsWith('-') || canonical.startsWith('+')) 1 else 0
    val display = StringBuilder(canonical.length + (fraction / 3))
    canonical.forEachIndexed { index, character ->
        if (index > groupFrom && index < fraction && (fraction - index) % 3 == 0) {
            format.groupingSeparator?.let(display::append)
        }
        display.append(
            if (index == fraction) format.decimalSeparator else character,
        )
    }
    return display.toString()
}
